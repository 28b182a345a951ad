/*
 * Static console-logging helpers that write to System.out: tab-joined lines filtered by a global
 * LogStrategy, pretty-printed JSON, date formatting and temporary output suppression. Every log
 * method funnels into logObjects, which joins its arguments with tabs and then prints stack traces
 * for any Throwable arguments. Table renders a collection as aligned text columns, where each
 * column is a function evaluated per item when log() runs. ResultSetTableBuilder copies a whole
 * JDBC result set into lists so it can feed a Table. The strategy, suppression depth and saved
 * stream are static, so every caller in the process shares them.
 */
package com.fenlerel.connect.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONObject;

public class UtilLogger {
	public static final String                       EXCLUDE_FROM_SINK_MARKER = "alerting_log_exclude_from_sink";
	public static final DateFormat                   FORMAT                   = new SimpleDateFormat("HH:mm:ss SSS");
	public static final DateFormat                   DATE_FORMAT              = new SimpleDateFormat("yyyy-MM-dd");
	public static final SerializationFeature         FEATURE                  = SerializationFeature.INDENT_OUTPUT;
	public static final ObjectMapper                 MAPPER                   = ObjectMapperUtil.mapper.configure(FEATURE, true);
	private static      LogStrategy                  logStrategy              = LogStrategy.everything;
	/**
	 * When false, supressLogging still tracks depth and restores System.out, but it does not swap
	 * in the buffer.
	 */
	public static       boolean                      doSupressLogging         = true;
	private static final Object                      SUPPRESS_LOCK            = new Object();
	/**
	 * Counts the active supressLogging calls, guarded by SUPPRESS_LOCK; only the outermost call
	 * saves and restores System.out through suppressedOriginalOut.
	 */
	private static      int                          suppressDepth            = 0;
	private static      PrintStream                  suppressedOriginalOut;
	
	/**
	 * A null argument shows as "null". The tab is skipped while the builder is still empty, so
	 * concat("", "x") gives "x" but concat("a", "x") gives "a\tx".
	 */
	public static String concat(Object... objects) {
		
		StringBuilder sb = new StringBuilder();
		for (Object object : objects) {
			
			sb.append(sb.length() == 0 ? "" : "\t");
			sb.append(String.valueOf(object));
		}
		
		return sb.toString();
	}
	
	public static String format(Date date) {
		
		// SimpleDateFormat keeps mutable state, so formatting locks on the shared instance; other
		// direct users of DATE_FORMAT need the same lock.
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}
	
	public static LogStrategy getLogStrategy() {
		
		return logStrategy;
	}
	
	/**
	 * Under ifThrowable, a call without a Throwable argument prints nothing.
	 */
	public static void log(Object... objects) {
		
		logObjects(getLogStrategy(), objects);
	}
	
	public static void logImportant(Object... objects) {
		
		logObjects(LogStrategy.everything, objects);
	}
	
	public static void logJson(Object object) {
		
		try {
			
			if (object == null) {
				
				System.out.println("null");
				return;
			}
			
			// Jackson does the serialization; the org.json pass below only re-indents the result
			// to four spaces.
			String json = MAPPER.writeValueAsString(object);
			
			try {
				
				JSONObject jsonObject = new JSONObject(json);
				
				System.out.println(jsonObject.toString(4));
			}
			catch (Throwable t) {
				
				// JSONObject accepts only a JSON object, so a top-level array, string or number
				// ends up here and is printed as Jackson produced it.
				System.out.println(json);
			}
		}
		catch (Throwable t) {
			
			// Only serialization failures arrive here, because the inner catch absorbs every
			// reparse error.
			throw new RuntimeException(t);
		}
	}
	
	private static void logObjects(LogStrategy logStrategy, Object... objects) {
		
		// A null strategy, which setLogStrategy(null) allows, falls back to printing everything.
		if (logStrategy == null) {
			
			logStrategy = LogStrategy.everything;
		}
		
		StringBuilder sb = new StringBuilder();
		List<Throwable> throwables = new ArrayList<>();
		
		for (Object o : objects) {
			
			// A Throwable still adds its toString() to the line; its stack trace follows the line
			// separately.
			if (o instanceof Throwable) {
				throwables.add((Throwable)o);
			}
			
			sb.append(sb.length() == 0 ? "" : "\t");
			sb.append(String.valueOf(o));
		}
		
		// with ifThrowable, only lines that carry a throwable are printed
		if (!throwables.isEmpty() || logStrategy != LogStrategy.ifThrowable) {
			System.out.println(sb);
			
			for (Throwable throwable : throwables) {
				
				throwable.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * For path "/orders" and command "get" this prints "[ts#/orders#get]" regardless of the global
	 * strategy.
	 */
	public static void logPathAndCommand(String path, String command) {
		
		logImportant("[ts#" + path + "#" + command + "]");
	}
	
	public static void logPathCmdDevApp(String path, String command, String appId, String deviceId) {
		
		logImportant("[ts#" + path + "#" + command + "]", "appid:" + appId, "deviceid:" + deviceId);
	}
	
	public static void setLogStrategy(LogStrategy logStrategy) {
		
		UtilLogger.logStrategy = logStrategy;
	}
	
	public static <S> S supressLogging(Callable<S> callable) throws Exception {
		
		synchronized (SUPPRESS_LOCK) {
			
			// Post-increment means only the call that moves depth from 0 to 1 saves the stream, so
			// a nested call never saves a buffer as the original.
			if (suppressDepth++ == 0) {
				
				suppressedOriginalOut = System.out;
			}
			
			if (doSupressLogging) {
				
				// Output goes into an in-memory buffer that nothing else references. System.out is
				// process-wide, so output from all threads is captured until the outermost call
				// returns.
				System.setOut(new PrintStream(new ByteArrayOutputStream()));
			}
		}
		
		try {
			
			return callable.call();
		}
		finally {
			
			synchronized (SUPPRESS_LOCK) {
				
				// The decrement runs even when the callable throws, keeping depth balanced; the
				// saved stream returns only when the last nested call exits.
				if (--suppressDepth == 0) {
					
					System.setOut(suppressedOriginalOut);
				}
			}
		}
	}
	
	public static <T> Table<T> table(Collection<T> items) {
		
		return new Table<>(items);
	}
	
	/**
	 * Reads every row at once, leaving the cursor past the last row; a SQLException is rethrown
	 * unchecked.
	 */
	public static ResultSetTableBuilder table(ResultSet resultSet) {
		
		try {
			return new ResultSetTableBuilder(resultSet);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public enum LogStrategy {
		
		ifThrowable, everything
	}
	
	public enum Separator {
		
		DOUBLE("=============================================================="),
		DOUBLELONG("============================================================================================================================"),
		SINGLE("----------------------------------------------------------------------------"),
		EMPTY("");
		
		private String string;
		
		Separator(String string) {
			
			this.string = string;
		}
		
		public String getString() {
			return string;
		}
		
		@Override
		public String toString() {
			return string;
		}
	}
	
	public static class Table<T> {
		
		private List<Column<T>> columns = new ArrayList<>();
		private Collection<T> items;
		
		public Table(Collection<T> items) {
			this.items = items;
		}
		
		public static <T> Table<T> make(Collection<T> items) {
			return new Table<>(items);
		}
		
		public Table<T> add(Function<T, Object> function) {
			return add("", function);
		}
		
		public Table<T> addCounter() {
			return addCounter("#");
		}
		
		public void log() {
			
			List<List<String>> rows = new ArrayList<>();
			rows.add(columns.stream().map(Column::getName).collect(Collectors.toList()));
			
			items.forEach(item -> {
				
				final List<String> row = new ArrayList<>();
				rows.add(row);
				
				columns.forEach(c -> {
					
					// Column functions run here, once per item on each log() call; a null result
					// prints as an empty cell.
					Object apply = Column.getFunction(c).apply(item);
					row.add(apply == null ? "" : apply.toString());
				});
			});
			
			// Row 0 is the header, so each width covers names as well as values: header "id" with
			// cells "7" and "1234" gives 4.
			List<Integer> columnSizes = IntStream.range(0, columns.size())
					
					.map(columnNumber -> rows.stream()
							
							.map(strings -> strings.get(columnNumber))
							
							.mapToInt(String::length)
							
							.max()
							
							.orElse(1)
					
					).boxed()
					
					.collect(Collectors.toList());
			
			rows.add(1, columnSizes.stream().map(integer -> IntStream.range(0, integer).mapToObj(i -> "-").collect(Collectors.joining(""))).collect(Collectors.toList()));
			
			String pattern = IntStream.range(0, columns.size())
					
					.mapToObj(i -> {
						
						Column<T> column = columns.get(i);
						Integer size = columnSizes.get(i);
						
						// Right-aligned columns pad to exactly the width and left-aligned ones to
						// width plus 4, so widths 4 (left) and 2 (right) give "%-8s\t%2s\t". With
						// no columns the pattern is empty and each row prints blank.
						return "%" + (Column.getAlign(column) == Align.right ? "" : "-") + (size + (Column.getAlign(column) == Align.right ? 0 : 4)) + "s\t";
					})
					
					.collect(Collectors.joining());
			
			for (List<String> row : rows) {
				System.out.println(String.format(pattern, row.toArray()));
			}
		}
		
		/**
		 * Wraps the first column with that name so its value passes through function; for example,
		 * value 12 with v -> v + " ms" shows "12 ms". An unknown name leaves the table unchanged,
		 * and repeated calls stack wrappers.
		 */
		public Table<T> modify(String columnName, Function<Object, Object> function) {
			
			int index = IntStream.range(0, columns.size())
					
					.filter(i -> columnName.equals(columns.get(i).getName()))
					
					.findFirst()
					
					.orElse(-1);
			
			if (index == -1) {
				
				return this;
			}
			
			Function<T, Object> oldFunction = Column.getFunction(columns.get(index));
			
			Column.setFunction(columns.get(index), t -> {
				
				Object apply = oldFunction.apply((T) t);
				
				return function.apply(apply);
			});
			
			return this;
		}
		
		public Table<T> add(String columnName, Function<T, Object> function) {
			columns.add(new Column<>(columnName, Align.left, function));
			
			return this;
		}
		
		public Table<T> add(String columnName, Align align, Function<T, Object> function) {
			columns.add(new Column<>(columnName, align, function));
			
			return this;
		}
		
		/**
		 * The numbers come from one AtomicInteger held by the column function, which is
		 * incremented per rendered cell, so the first log() shows 1, 2, 3 in item order.
		 */
		public Table<T> addCounter(String columnName) {
			AtomicInteger integer = new AtomicInteger();
			return add(columnName, Align.right, t -> integer.incrementAndGet());
		}
		
		public enum Align {
			
			left, right
		}
		
		public static class Column<T> {
			
			private String            name;
			private Align             align = Align.left;
			private Function<T, Object> function;
			
			public Column(String name, Align align, Function<T, Object> function) {
				
				this.name = name;
				this.align = align;
				this.function = function;
			}
			
			static Align getAlign(Column c) {
				return c.align;
			}
			
			static Function getFunction(Column c) {
				return c.function;
			}
			
			static void setFunction(Column c, Function function) {
				c.function = function;
			}
			
			public String getName() {
				return name;
			}
		}
	}
	
	public static class ResultSetTableBuilder {
		private List<String> columnNames = new ArrayList<>();
		private List<List<Object>> lists = new ArrayList<>();
		private Table<List<Object>> table;
		
		public ResultSetTableBuilder(ResultSet resultSet) throws SQLException {
			
			ResultSetMetaData metaData = resultSet.getMetaData();
			
			IntStream.range(0, metaData.getColumnCount()).forEach(i -> {
				
				try {
					columnNames.add(metaData.getColumnName(i + 1));
				} catch (SQLException e) {
					e.printStackTrace();
				}
			});
			
			while (resultSet.next()) {
				List<Object> values = new ArrayList<>();
				
				IntStream.range(0, metaData.getColumnCount()).forEach(i -> {
					
					try {
						// On a read error a null is stored, so each row keeps one value per column
						// position.
						values.add(resultSet.getObject(i + 1));
					} catch (SQLException e) {
						e.printStackTrace();
						values.add(null);
					}
				});
				
				lists.add(values);
			}
			
			table = UtilLogger.table(lists).addCounter();
		}
		
		/**
		 * Each name is looked up with indexOf when the row is rendered. A name absent from the
		 * result set gives -1, so log() throws IndexOutOfBoundsException; with duplicate names the
		 * first match is used.
		 */
		public ResultSetTableBuilder add(String... args) {
			
			Stream.of(args).forEach(arg -> {
				
				table.add(arg, o -> o.get(columnNames.indexOf(arg)));
			});
			
			return this;
		}
		
		/**
		 * The map is rebuilt per row from the column names; with duplicate names the later value
		 * wins.
		 */
		public ResultSetTableBuilder addRowTransform(String columnName, Function<Map<String, Object>, Object> transformFunction) {
			
			table.add(columnName, o -> {
				
				Map<String, Object> map = new HashMap<>();
				
				IntStream.range(0, columnNames.size()).forEach(i -> {
					
					map.put(columnNames.get(i), o.get(i));
				});
				
				return transformFunction.apply(map);
			});
			
			return this;
		}
		
		/**
		 * columnName is both the header and the result-set column that is read, so it must match a
		 * result-set column name.
		 */
		public ResultSetTableBuilder addTransform(String columnName, Function<Object, Object> transformFunction) {
			
			table.add(columnName, o -> transformFunction.apply(o.get(columnNames.indexOf(columnName))));
			return this;
		}
		
		public void log() {
			table.log();
		}
	}
}
