package com.scoreloop.client.android.core.model;

import android.util.SparseArray;

import com.scoreloop.client.android.core.PublishedFor__2_3_0;
import com.scoreloop.client.android.core.PublishedFor__3_0_0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class that formats Score objects into Strings.
 * <p>
 * Use {@link #setDefaultScoreFormatter(ScoreFormatter)} to set the default ScoreFormatter
 * used by the static methods {@link #format(Score)} and
 * {@link #format(Score, ScoreFormatKey)}. Formatting of scores with
 * non-default ScoreFormatters is possible by creating a new ScoreFormatter with a custom
 * scoreFormat String, and then using {@link #formatScore(Score)} or
 * {@link #formatScore(Score, ScoreFormatKey)}.
 * </p>
 * <p>
 * The format string is a semicolon-separated list of key = value pairs. Keys may be put
 * in double quotes. A key is either one of the format names described below, a number
 * naming a level, or "mode:i", where i is a number, naming a mode. A value is either a
 * String in double quotes, in which \" stands for a double quote, or the text up to the
 * next semicolon.
 * </p>
 * <p>
 * The following format keys are supported:
 * <dl>
 * <dt><code>DefaultFormat</code>
 * <dd>The default format. Used when {@link #formatScore(Score)} is called.
 * <dt><code>ScoresOnlyFormat</code>
 * <dd>Format used for {@link ScoreFormatKey#ScoresOnlyFormat}.
 * <dt><code>LevelOnlyFormat</code>
 * <dd>Format used for {@link ScoreFormatKey#LevelOnlyFormat}.
 * <dt><code>ModeOnlyFormat</code>
 * <dd>Format used for {@link ScoreFormatKey#ModeOnlyFormat}.
 * <dt><code>LevelAndModeFormat</code>
 * <dd>Format used for {@link ScoreFormatKey#LevelAndModeFormat}.
 * <dt><code>NoLevelFormat</code>
 * <dd>Format used for {@link ScoreFormatKey#NoLevelFormat}.
 * <dt><code>ScoresAndLevelFormat</code>
 * <dd>Format used for {@link ScoreFormatKey#ScoresAndLevelFormat}.
 * <dt><code>ResultTimeConversion</code>
 * <dd>Format used to show a time value given in seconds.
 * <dt><code>LevelSymbol</code>
 * <dd>The text for level.
 * <dt><code>ModeSymbol</code>
 * <dd>The text for mode.
 * <dt><code>ResultSymbol</code>
 * <dd>The text for the result.
 * <dt><code>MinorResultSymbol</code>
 * <dd>The text for the minor result.
 * <dt><code>Separator</code>
 * <dd>The text between the result and the level.</dl>
 * </p>
 * <p>
 * Example:
 * <code>
 * DefaultFormat = "%r%R %S %L %l %M %m"; 0 = "level 0"; 1 = "level 1"; "mode:0" = "xyz"; "mode:1" = "pqr";
 * </code>
 * With this format a score with result 220, level 1 and mode 1 is formatted as
 * "220 for Level level 1 Mode pqr".
 * </p>
 */
public class ScoreFormatter
{
    /**
     * These constants are used as input for the {@link #formatScore(Score, ScoreFormatKey)}
     * method.
     */
    @PublishedFor__2_3_0
    public enum ScoreFormatKey
    {
        /**
         * Use this key to format scores with the default format.
         */
        DefaultFormat(FormatName.DefaultFormat),

        /**
         * Use this key to format scores with the ScoresOnlyFormat.
         */ 
        ScoresOnlyFormat(FormatName.ScoresOnlyFormat),
        
        /**
         * Use this key to format scores with the LevelAndModeFormat.
         */ 
        LevelAndModeFormat(FormatName.LevelAndModeFormat),

        /**
         * Use this key to format scores with the LevelOnlyFormat.
         */ 
        LevelOnlyFormat(FormatName.LevelOnlyFormat),

        /**
         * Use this key to format scores with the ModeOnlyFormat.
         */ 
        ModeOnlyFormat(FormatName.ModeOnlyFormat),

        /**
         * Use this key to format scores with the NoLevelFormat.
         */ 
        NoLevelFormat(FormatName.NoLevelFormat),

        /**
         * Use this key to format scores with the ScoresAndLevelFormat.
         */ 
        ScoresAndLevelFormat(FormatName.ScoresAndLevelFormat);

        private FormatName formatName;

        private ScoreFormatKey(FormatName formatName)
        {
            this.formatName = formatName;
        }

        /**
         * Static method to parse a ScoreFormatKey from a string.
         * 
         * @param string
         *            the string containing the name of the desired ScoreFormatKey.
         * @return the ScoreFormatKey if the given String matches one of the ScoreFormatKeys' names,
         *         null otherwise.
         */
        public static ScoreFormatKey parse(final String string)
        {
            // Returns null both for an unknown name and for a name with the wrong case, because
            // Enum.valueOf matches names exactly. A null string is also caught here, since
            // Enum.valueOf throws NullPointerException for it, which is not an
            // IllegalArgumentException.
            ScoreFormatKey key = null;
            try
            {
                key = Enum.valueOf(ScoreFormatKey.class, string);
            }
            catch (IllegalArgumentException e)
            {

            }
            return key;
        }

        final FormatName getFormatName()
        {
            return formatName;
        }
    }

    /**
     * These are the names of the keys that can be set in a score format string.
     * 
     * @see ScoreFormatter
     */
    enum FormatName
    {
        /** The format used by {@link ScoreFormatter#formatScore(Score)}. */
        DefaultFormat,
        /** The format used for {@link ScoreFormatKey#LevelAndModeFormat}. */
        LevelAndModeFormat,
        /** The format used for {@link ScoreFormatKey#LevelOnlyFormat}. */
        LevelOnlyFormat,
        /** The format used for {@link ScoreFormatKey#ModeOnlyFormat}. */
        ModeOnlyFormat, 
        /** The format used for {@link ScoreFormatKey#NoLevelFormat}. */
        NoLevelFormat,
        /** The format used for {@link ScoreFormatKey#ScoresAndLevelFormat}. */
        ScoresAndLevelFormat, 
        /** The format used for {@link ScoreFormatKey#ScoresOnlyFormat}. */
        ScoresOnlyFormat, 
            
        /** The format used for the conversion of a time (given in seconds) into text,
         * see formatTime(double).
         */
        ResultTimeConversion, /** Text that replaces %L, e.g "Level". */
        LevelSymbol, /** Text that replaces %M, e.g "Mode". */
        ModeSymbol, /** Text that replaces %R. */
        ResultSymbol, /** Text that replaces %Q. */
        MinorResultSymbol, /** Text that replaces %S, e.g "for",
        to get something like "20000 for Level 1". */
        Separator;
        
        /**
         * Looks up a key from the score format string by its exact enum name. An unknown name
         * gives null, so parseFormat can go on to try the key as a level number.
         */
        public static FormatName parse(final String string)
        {
            FormatName name = null;
            try
            {
                name = Enum.valueOf(FormatName.class, string);
            }
            catch (IllegalArgumentException e)
            {

            }
            return name;
        }
    }

    /**
     * These are the built-in values that every formatter starts from. A custom score format only
     * overrides the keys it names, so unnamed keys keep these texts.
     */
    private static final HashMap<FormatName, String> defaultFormats;
    static
    {
        defaultFormats = new HashMap<FormatName, String>();
        defaultFormats.put(FormatName.DefaultFormat, "%r%R %S %L %l");
        // With this default a time of 3725 seconds becomes "1:02:05". Hours are not padded, while
        // minutes and seconds are padded to two digits.
        defaultFormats.put(FormatName.ResultTimeConversion, "%h:%0m:%0s");
        defaultFormats.put(FormatName.ScoresOnlyFormat, "%r%R");
        defaultFormats.put(FormatName.LevelOnlyFormat, "%L %l");
        defaultFormats.put(FormatName.ModeOnlyFormat, "%M %m");
        defaultFormats.put(FormatName.LevelAndModeFormat, "%L %l %M %m");
        defaultFormats.put(FormatName.NoLevelFormat, "%r%R %S %M %m");
        defaultFormats.put(FormatName.ScoresAndLevelFormat, "%r%R %S %L %l");
        defaultFormats.put(FormatName.LevelSymbol, "Level");
        defaultFormats.put(FormatName.ModeSymbol, "Mode");
        defaultFormats.put(FormatName.ResultSymbol, "");
        defaultFormats.put(FormatName.MinorResultSymbol, "");
        defaultFormats.put(FormatName.Separator, "for");
    }
    private static ScoreFormatter defaultFormatter;
    private final Pattern keyValuePattern;
    private final Pattern digitsPattern;
    private final Pattern tokenPattern;
    private final HashMap<FormatName, String> formats;

    private final SparseArray<String> modeNames;
    private final SparseArray<String> levelNames;

    /**
     * Initializes a new ScoreFormatter object.
     * 
     * @param scoreFormat
     *            the custom score format to use, may be null.
     * @see ScoreFormatter
     */
    @PublishedFor__2_3_0
    public ScoreFormatter(final String scoreFormat)
    {
        super();
        // Group 1 is the key, which is letters and digits with an optional ":digits", as in
        // "mode:3". Group 3 is the value, which is either a quoted string that may contain \" or
        // the text up to the next semicolon.
        keyValuePattern = Pattern.compile("[ \r\n\t]*[\"]?([A-Za-z0-9]+(\\:[0-9]+)?)[\"]?[ ]*=[ ]*((\"([^\"\\\\]|\\\\\"|\\\\)*\")|[^;]*)[ \r\n\t]*");
        digitsPattern = Pattern.compile("[0-9]+");
        // This accepts %%, the single-letter tokens, the zero-padded time tokens %0h, %0m, %0s and
        // %0q, and printf-like precision tokens for r and q such as %.2r. A precision token must
        // contain a dot, so "%5r" is not a token.
        tokenPattern = Pattern.compile("%%|%[rRtTqQlLmMsSh]|%0[hmsq]|%[0-9]?[,\\+ 0]*\\.[0-9]+[rq]");
        formats = new HashMap<FormatName, String>();
        // The defaults are copied in before parsing so that custom keys replace them one by one.
        // The shared defaultFormats map is never changed.
        formats.putAll(defaultFormats);
        this.modeNames = new SparseArray<String>();
        this.levelNames = new SparseArray<String>();
        // This must run after the maps above exist, because parseFormat writes into formats,
        // modeNames and levelNames.
        parseFormat(scoreFormat);
    }

    /**
     * Returns an array of Strings with the names of modesCount modes, starting
     * with the mode modeStart. Modes without a name defined in the score format
     * give null entries.
     * 
     * @param modeStart
     *            the first mode whose name should be returned.
     * @param modesCount
     *            the number of mode names to extract
     * @return a String array with mode names.
     */
    @PublishedFor__2_3_0
    public String[] getDefinedModesNames(int modeStart, int modesCount)
    {
        // A negative modesCount makes this array allocation throw NegativeArraySizeException.
        final String[] modesNames = new String[modesCount];
        for (int i = 0; i < modesNames.length; i++)
        {
            // The entry for any mode without a defined name stays null.
            modesNames[i] = modeNames.get(i + modeStart);
        }
        return modesNames;
    }

    /**
     * Formats the given Score using the {@link ScoreFormatter#formatScore(Score, ScoreFormatKey)}
     * method with the {@link ScoreFormatKey#DefaultFormat}.
     * 
     * @param score
     *            the Score whose result is to be formatted.
     * @return the formatted String.
     * @see ScoreFormatter
     */
    @PublishedFor__2_3_0
    public String formatScore(Score score)
    {
        return formatScore(score, ScoreFormatKey.DefaultFormat);
    }
    
    /**
     * Returns a String representation of the Score using the format selected by
     * scoreFormatKey.
     * <p>
     * These are the tokens used in a format:
     * <dl>
     * <dt><code>%%</code>
     * <dd>A percent sign
     * <dt><code>%l</code>
     * <dd>The level name, or the level number if no name is defined
     * <dt><code>%L</code>
     * <dd>The LevelSymbol
     * <dt><code>%m</code>
     * <dd>The mode name, or the mode number if no name is defined
     * <dt><code>%M</code>
     * <dd>The ModeSymbol
     * <dt><code>%q</code>
     * <dd>The minor result; a precision may be given as in %.2q
     * <dt><code>%Q</code>
     * <dd>The MinorResultSymbol
     * <dt><code>%r</code>
     * <dd>The result; a precision may be given as in %.2r
     * <dt><code>%R</code>
     * <dd>The ResultSymbol
     * <dt><code>%S</code>
     * <dd>The Separator
     * <dt><code>%t</code>
     * <dd>The minor result converted with the ResultTimeConversion format
     * <dt><code>%T</code>
     * <dd>The result converted with the ResultTimeConversion format</dl>
     * </p>
     * 
     * @param score
     *            the Score whose result is to be formatted.
     * @param scoreFormatKey
     *            the key of the format to use.
     * @return the formatted String.
     * @see ScoreFormatter
     */

    @PublishedFor__2_3_0
    public String formatScore(final Score score, final ScoreFormatKey scoreFormatKey)
    {
        // Every ScoreFormatKey has a default, so this is never null. ModeOnlyFormat, for example,
        // defaults to "%M %m".
        String scoreFormat = formats.get(scoreFormatKey.getFormatName());
        String result = scoreFormat;

        /* This part of the function handles what tokens in the score format are
         * changed to what. For example %r is replaced with the result
         * and %L with the level symbol.
         */
        for (final String token : tokenize(scoreFormat))
        {
            // Tokens that fall through to the default branch are left as they are in the output.
            String replacement = token;
            switch (token.charAt(token.length() - 1))
            {
                case '%':
                    replacement = "%";
                    break;
                case 'R':
                    replacement = formats.get(FormatName.ResultSymbol);
                    break;
                case 'M':
                    replacement = formats.get(FormatName.ModeSymbol);
                    break;
                case 'L':
                    replacement = formats.get(FormatName.LevelSymbol);
                    break;
                case 'S':
                    replacement = formats.get(FormatName.Separator);
                    break;
                case 'Q':
                    replacement = formats.get(FormatName.MinorResultSymbol);
                    break;
                case 't':
                    // A null minor result is formatted as 0 seconds.
                    replacement = formatTime(score.getMinorResult() == null ? 0 : score.getMinorResult());
                    break;
                case 'T':
                    replacement = formatTime(score.getResult() == null ? 0 : score.getResult());
                    break;
                case 'm':
                    Integer mode = score.getMode();
                    if (mode != null)
                    {
                        // A name from the format string wins over the number. With "mode:1" =
                        // "pqr", mode 1 prints "pqr", while mode 2 prints "2".
                        replacement = (modeNames.get(mode) != null) ? modeNames.get(mode) : Integer.toString(mode);
                    }
                    else
                    {
                        // When a score has no mode, %m becomes empty and the surrounding spaces in
                        // the format stay.
                        replacement = "";
                    }
                    break;
                case 'l':
                    Integer level = score.getLevel();
                    if (level != null)
                    {
                        replacement = (levelNames.get(level) != null) ? levelNames.get(level) : Integer.toString(level);
                    }
                    else
                    {
                        replacement = "";
                    }
                    break;
                case 'r':
                    // A longer token carries a precision, as in "%.2r". Changing the last letter
                    // to f makes it a printf pattern, so a result of 3.14159 gives "3.14".
                    if (token.length() > 2)
                    {
                        String printfPattern = token.replace('r', 'f');
                        // Locale.US keeps the decimal point a dot whatever the device locale is.
                        replacement = String.format(Locale.US, printfPattern, score.getResult());
                    }
                    else
                    {
                        // A plain %r prints the result rounded to a whole number, so 219.6 becomes
                        // "220".
                        replacement = String.format(Locale.US, "%.0f", score.getResult());
                    }
                    break;
                case 'q':
                    // A null minor result is formatted as 0, as in %t.
                    final double minorResult = score.getMinorResult() == null ? 0 : score.getMinorResult();
                    if (token.length() > 2)
                    {
                        String printfPattern = token.replace('q', 'f');
                        replacement = String.format(Locale.US, printfPattern, minorResult);
                    }
                    else
                    {
                        replacement = String.format(Locale.US, "%.0f", minorResult);

                    }
                    break;
                default:
                    new StringBuilder().append("Unsupported token: ").append(token);
                    break;
            }
            // This replaces every occurrence of the token text, not only the one that was found.
            // Tokens that repeat get the same value each time, which is why later duplicate tokens
            // see nothing left to replace.
            result = result.replace(token, replacement);
        }
        return result;
    }

    /**
     * Formats the score with the ScoreFormatter set by
     * {@link ScoreFormatter#setDefaultScoreFormatter(ScoreFormatter)}, using the
     * {@link ScoreFormatKey#DefaultFormat}. A default ScoreFormatter must have been set
     * before this method is called.
     * 
     * @param score
     *            the Score whose result is to be formatted.
     * @return the formatted String.
     * @see ScoreFormatter
     */
    @PublishedFor__3_0_0
    public static String format(final Score score)
    {
        // A NullPointerException is thrown if setDefaultScoreFormatter has not been called with a
        // formatter.
        return getDefaultScoreFormatter().formatScore(score);
    }
    
    /**
     * Formats the score with the ScoreFormatter set by
     * {@link ScoreFormatter#setDefaultScoreFormatter(ScoreFormatter)}, using the format
     * selected by scoreFormatKey. A default ScoreFormatter must have been set
     * before this method is called.
     * 
     * @param score
     *            the Score whose result is to be formatted.
     * @param scoreFormatKey
     *            the key of the format to use.
     * @return the formatted String.
     * @see ScoreFormatter
     */
    
    @PublishedFor__3_0_0
    public static String format(final Score score, final ScoreFormatKey scoreFormatKey)
    {
        return getDefaultScoreFormatter().formatScore(score, scoreFormatKey);
    }

    /**
     * Method used to get the instance of the default ScoreFormatter.
     * 
     * @return the instance of the default score formatter, or null if none was set.
     */
    @PublishedFor__3_0_0
    public static ScoreFormatter getDefaultScoreFormatter()
    {
        return defaultFormatter;
    }

    /**
     * Method used to set an instance of the default ScoreFormatter. The default
     * ScoreFormatter is used when the static method format(Score) or
     * format(Score,ScoreFormatKey) is used.
     * 
     * @param scoreFormatter
     *            the new default ScoreFormatter.
     */
    @PublishedFor__3_0_0
    public static void setDefaultScoreFormatter(ScoreFormatter scoreFormatter)
    {
        // A single static instance is shared by the whole process. Passing null clears it, after
        // which the static format methods throw.
        ScoreFormatter.defaultFormatter = scoreFormatter;
    }

    /**
     * Returns a text representation of a time value (given in seconds).
     * 
     * @param time
     *            the time value.
     */
    private String formatTime(final double time)
    {
        String scoreFormat = formats.get(FormatName.ResultTimeConversion);
        String result = scoreFormat;
        /* This part gets the string used for each token and replaces the tag with the
         * matching part of the time. Dividing by 3600 gives the hours, the remainder
         * of % 3600 divided by 60 gives the minutes and % 60 gives the seconds. */
        for (final String token : tokenize(scoreFormat))
        {
            // The values are recomputed for each token from the same time value. Casting to int
            // truncates toward zero, so 59.9 seconds gives second 59.
            final int hour = (int) (time / 3600);
            final int minute = (int) ((time % 3600) / 60);
            final int second = (int) (time % 60);
            // This holds the hundredths of a second, so 12.34 gives 34. Rounding keeps 65.07,
            // stored as 6506.99... hundredths, at 07.
            final int hundredths = (int) (Math.round(time * 100) % 100);
            int startIndex = 1;
            // Every time token starts with %, so index 1 exists. A "%0" prefix moves the letter to
            // index 2.
            boolean zeroPadded = token.charAt(1) == '0';
            if (zeroPadded)
            {
                startIndex = 2;
            }
            String replacement = token;
            switch (token.charAt(startIndex))
            {
                case 'h':
                    // If the format holds "%%" or a precision token, the letter read at startIndex
                    // is not h, m, s or q, and the token passes through unchanged.
                    replacement = Long.toString(hour);
                    break;
                case 'm':
                    replacement = Long.toString(minute);
                    break;
                case 's':
                    replacement = Long.toString(second);
                    break;
                case 'q':
                    replacement = Long.toString(hundredths);
                    break;
                default:
                    new StringBuilder().append("Unsupported time token: ").append(token);
                    break;
            }

            /* If we have used the %0, then we must remember to format the replacementString with leading zeros (e.g 01 instead of 1 */
            if (zeroPadded)
            {
                if (replacement.length() < 2)
                {
                    // This pads only to two digits. A three-digit hour such as 100 is left as it
                    // is.
                    replacement = "0" + replacement;
                }
            }
            result = result.replace(token, replacement);
        }
        return result;
    }

    /**
     * Returns all tokens of the given format string in the order they occur,
     * for example %r or %%.
     * 
     * @param string
     *            The string to tokenize, i.e get substrings from.
     * @return A list of the tokens found.
     */
    private List<String> tokenize(final String string)
    {
        int nextIndex = 0;
        String match;
        final List<String> matches = new ArrayList<String>();
        do
        {
            // find(nextIndex) resets the matcher and searches from that index, so matches never
            // overlap and come out in order. The loop ends at the first failed search.
            final Matcher matcher = tokenPattern.matcher(string);
            if (matcher.find(nextIndex))
            {
                match = string.substring(matcher.start(), matcher.end());
                matches.add(match);
                nextIndex = matcher.end();
            }
            else
            {
                match = null;
            }
        }
        while (match != null);
        return matches;
    }

    /**
     * Parses the scoreFormat parameter.
     * 
     * @param scoreFormat
     *            the score format string.
     */
    private void parseFormat(final String scoreFormat)
    {
        if (scoreFormat == null)
            return;

        int trimmedIndex = 0;
        Matcher matcher = keyValuePattern.matcher(scoreFormat);
        while (matcher.find())
        {
            final String key = matcher.group(1).trim();
            // Group 3 always takes part in a match, because its unquoted branch may match nothing.
            // A key with an empty value such as "x=" therefore gives "".
            String value = matcher.group(3).trim();
            trimmedIndex = matcher.end();

            if (value.startsWith("\""))
            {
                // This removes the surrounding quotes. It assumes a value that starts with a quote
                // also ends with one, which the quoted branch of the pattern guarantees.
                value = value.substring(1, value.length() - 1);
            }
            // there can be double quotes in within the value, but only preceded by a back slash
            value = value.replace("\\\"", "\"");

            if (key.startsWith("mode:"))
            {
                try
                {
                    // A later duplicate key overwrites an earlier one. A number too large for an
                    // int is caught and the entry is skipped.
                    modeNames.put(Integer.parseInt(key.substring("mode:".length())), value);
                }
                catch (NumberFormatException e)
                {
                    new StringBuilder().append("Invalid mode key: ").append(key);
                }
            }
            else
            {
                FormatName formatName = FormatName.parse(key);
                if (formatName != null)
                {
                    // Format keys are matched before the digits test, so a key that is both cannot
                    // exist. A name such as "DefaultFormat" never reaches the level branch.
                    formats.put(formatName, value);
                }
                else if (digitsPattern.matcher(key).matches())
                {
                    try
                    {
                        levelNames.put(Integer.parseInt(key), value);
                    }
                    catch (NumberFormatException e)
                    {
                        new StringBuilder().append("Invalid level key: ").append(key);
                    }
                }
                else
                {
                    new StringBuilder().append("Unknown format key: ").append(key);
                }
            }
            // find() would skip any unmatched text without notice, so the character right after
            // each pair must be ';'. Anything else stops the parse, and the pairs stored so far
            // are kept.
            if (trimmedIndex < scoreFormat.length())
            {
                if (scoreFormat.charAt(trimmedIndex) == ';')
                {
                    trimmedIndex++;
                }
                else
                {
                    new StringBuilder().append("Missing format separator in string: ").append(scoreFormat.substring(trimmedIndex));
                    break;
                }
            }
        }
        // This is reached after a break, or when the final pair was followed by text the pattern
        // did not take in.
        if (trimmedIndex < scoreFormat.length())
        {
            new StringBuilder().append("Couldn't parse string (incorrect format): ").append(scoreFormat.substring(trimmedIndex));
        }
    }
}
