package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * MoneyFormatter is a pluggable formatter for Money objects.
 * It allows you to customize, localize etc. the formatting of money-values.
 * 
 * You can either subclass it and override the formatMoney() method, or simply instantiate localized instances of this class and set them as the default formatter.
 */
public class MoneyFormatter {

    /**
     * @note Calls formatMoney() on the default formatter.
     * @see #getDefaultMoneyFormatter()
     * @see #formatMoney(Money)
     * @return a string for a given money object.
     */
    @PublishedFor__3_0_0
    public static String format(Money money) {
        // Requires setDefaultMoneyFormatter to have been called first, because the default
        // formatter starts out null.
        return MoneyFormatter.getDefaultMoneyFormatter().formatMoney(money);
    }

    /**
     * @note Use this method to get the currently installed default formatter. 
     * @return the currently installed default formatter.
     */
    @PublishedFor__3_0_0
    public static MoneyFormatter getDefaultMoneyFormatter() {
        return defaultFormatter;
    }

    /**
     * @note Installs a different default formatter.
     * @param formatter
     */
    @PublishedFor__3_0_0
    public static void setDefaultMoneyFormatter(MoneyFormatter formatter) {
        defaultFormatter = formatter;
    }

    /**
     * This formatter is shared by every caller of format(). It stays null until
     * setDefaultMoneyFormatter installs one.
     */
    private static MoneyFormatter defaultFormatter = null;

    private final String formatPattern;

    private final String nameSingular;

    private final String namePlural;

    /**
     * The default constructor. 
     * @note The format pattern is passed to String.format() with the numeric amount (a BigDecimal) as first argument and either nameSingular or namePlural,
     *       depending on the amount, as second argument. A '%' character has to be escaped as %%.
     * 
     * @param formatPattern the pattern. E.g. "$%f" or "%f %s" or "%f coin(s) will give you 100%%" etc.
     * @param nameSingular the singular word for coins in your language & culture (e.g. "Coin")
     * @param namePlural the plural word for coins in your language & culture (e.g. "Coins")
     */
    @PublishedFor__3_0_0
    public MoneyFormatter(String formatPattern, String nameSingular, String namePlural){
        this.formatPattern = formatPattern;
        this.nameSingular = nameSingular;
        this.namePlural = namePlural;
    }

    /**
     * Standard implementation for a money formatter.
     * @note You can override this implementation for totally fancy stuff. The values you can get to build the output string can be read from the supplied Money object through
     *       its getter methods, especially getAmountInUnits() is helpful. Amounts in other currencies than the application currency are formatted with the
     *       currency instance of NumberFormat.
     * @see Money
     * @see #MoneyFormatter(String, String, String)
     * 
     * @param money the money object for which the display string is to be generated
     * @return the money object printed according to rules implemented by this method
     */
    @PublishedFor__3_0_0
    public String formatMoney(Money money){
        
        // A null money object gives a placeholder string instead of an exception.
        if (money == null)
            return "(unknown)";

        BigDecimal amount = money.getAmountInUnits();

        // Format the amount in reference to the game currency (the Coins-value)
        if (money.getCurrency().equals(Money.getApplicationCurrencyCode())) {
            String unitName = namePlural;
            // compareTo is used rather than equals so that 1, 1.0 and 1.00 all count as singular,
            // since BigDecimal.equals also compares scale. Zero and fractional amounts take the
            // plural, e.g. 0 Coins and 1.5 Coins.
            if (amount.compareTo(BigDecimal.ONE) == 0) {
                unitName = nameSingular;
            }
            // The amount is always the first argument and the unit name the second. A pattern with
            // one specifier, such as "$%f", ignores the name, because String.format drops extra
            // arguments.
            return String.format(formatPattern, amount, unitName);
        } else {
            // format the price in reference to a real currency
            NumberFormat format = NumberFormat.getCurrencyInstance();
            // Currency.getInstance throws IllegalArgumentException for any code that is not a
            // known ISO 4217 code.
            format.setCurrency(Currency.getInstance(money.getCurrency()));
            return format.format(amount);
        }
    }
    
    /** 
     * returns the plural word for coins in your language & culture (e.g. "Coins") 
     */
    @PublishedFor__3_0_0
    public String getNamePlural() { return namePlural; }
    
    /** 
     * returns the singular word for coins in your language & culture (e.g. "Coin") 
     */
    @PublishedFor__3_0_0
    public String getNameSingular() { return nameSingular; }
}
