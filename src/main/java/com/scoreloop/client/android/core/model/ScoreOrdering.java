package com.scoreloop.client.android.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ScoreOrdering {

	public static class ColumnOrder {

		final Column column;
		final Order order;

		public ColumnOrder(Column column, Order order) {
			this.column = column;
			this.order = order;
		}
	}

	public enum Column {
		Result, MinorResult, Level
	}

	public enum Order {
		Ascending("asc"), Descending("desc");

		private String	sqlKeyword;

		private Order(String sqlKeyword) {
			this.sqlKeyword = sqlKeyword;
		}

		public final String asSql() {
			return sqlKeyword;
		}
	}

	static {
		new ScoreOrdering();
	}

	private List<ColumnOrder>			columnOrders;

	public ScoreOrdering() {
		// By default rows are ordered by result, then minor result, then level, all descending.
		this("result=desc;minorResult=desc;level=desc");
	}

	public ScoreOrdering(String orderDefinition) {
		List<ColumnOrder> newColumnOrders = parseColumnOrders(orderDefinition);
		// A null definition, or one with no valid column=order pair, falls back to the default
		// ordering instead of giving an empty ORDER BY.
		if (newColumnOrders.size() == 0) {
			columnOrders = parseColumnOrders("result=desc;minorResult=desc;level=desc");
		} else {
			columnOrders = newColumnOrders;
		}
	}

	private static List<ColumnOrder> parseColumnOrders(String orderDefinition) {
		List<ColumnOrder> columnOrders = new ArrayList<ColumnOrder>();
		if (orderDefinition != null) {
			for (String orderString : orderDefinition.split(";")) {
				// A pair must have exactly one "="; anything else is skipped. Column names ignore
				// case, and the order accepts "Ascending"/"Descending" or "asc"/"desc".
				String[] orderStringParts = orderString.split("=");
				if (orderStringParts.length == 2) {
					Column orderColumn = null;
					for (Column column : Column.values()) {
						if (column.toString().equalsIgnoreCase(orderStringParts[0])) {
							orderColumn = column;
							break;
						}
					}
					Order sortOrder = null;
					for (Order order : Order.values()) {
						if (order.toString().equalsIgnoreCase(orderStringParts[1]) || order.sqlKeyword.equalsIgnoreCase(orderStringParts[1])) {
							sortOrder = order;
							break;
						}
					}
					if (orderColumn != null && sortOrder != null) {
						columnOrders.add(new ColumnOrder(orderColumn, sortOrder));
					}
				}
			}
		}
		// The list is unmodifiable, so the ordering of an instance cannot change after it is
		// built.
		return Collections.unmodifiableList(columnOrders);
	}

	/**
	 * Creates the column list of an ORDER BY clause for sql queries that sorts
	 * the rows in the order of this ScoreOrdering. Columns of this
	 * ScoreOrdering that are missing in queryColumns appear as "null".
	 * 
	 * @param queryColumns
	 *            a Map that relates the Columns of the ScorePage query with the
	 *            column names as they are declared in the current query.
	 * @return the column list of the ORDER BY clause of the query.
	 */
	public final String buildOrderClause(Map<Column, String> queryColumns) {
		StringBuffer orderBy = new StringBuffer();
		for (ColumnOrder columnOrder : columnOrders) {
			if (orderBy.length() > 0) {
				orderBy.append(", ");
			}
			// A column missing from queryColumns is appended as the text "null". Duplicate columns
			// from the definition are all emitted.
			orderBy.append(queryColumns.get(columnOrder.column));
			orderBy.append(" ");
			// For example, with result=desc;level=asc and the names s.result and s.level, this
			// produces "s.result desc, s.level asc".
			orderBy.append(columnOrder.order.asSql());
		}
		return orderBy.toString();
	}
}
