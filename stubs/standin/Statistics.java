/*
 * Stand-ins for the JSR-77 statistics that JBoss's management MBeans return: a Stats holding named
 * statistics in the order given, and a time, count and range statistic, each its own public class.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

public class Statistics implements Stats {
	private final Map<String, Statistic> statistics = new LinkedHashMap<String, Statistic>();

	public Statistics(Statistic... list) {
		for (Statistic statistic : list) {
			statistics.put(statistic.getName(), statistic);
		}
	}

	public Statistic getStatistic(String name) {
		return statistics.get(name);
	}

	public String[] getStatisticNames() {
		return statistics.keySet().toArray(new String[0]);
	}

	public Statistic[] getStatistics() {
		return statistics.values().toArray(new Statistic[0]);
	}

	public abstract static class Named implements Statistic {
		private final String name;
		private final long startTime = System.currentTimeMillis();

		protected Named(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getUnit() {
			return "";
		}

		public String getDescription() {
			return name;
		}

		public long getStartTime() {
			return startTime;
		}

		/**
		 * The last sample time stays at the creation time, and getUnit gives an empty string,
		 * whereas JSR-77 statistics report their latest sample time and a unit.
		 */
		public long getLastSampleTime() {
			return startTime;
		}
	}

	public static class Time extends Named implements TimeStatistic {
		private long count, minTime, maxTime, totalTime;

		public Time(String name, long count, long minTime, long maxTime, long totalTime) {
			super(name);
			this.count = count;
			this.minTime = minTime;
			this.maxTime = maxTime;
			this.totalTime = totalTime;
		}

		public long getCount() {
			return count;
		}

		public long getMinTime() {
			return minTime;
		}

		public long getMaxTime() {
			return maxTime;
		}

		public long getTotalTime() {
			return totalTime;
		}

		public void reset() {
			count = minTime = maxTime = totalTime = 0;
		}
	}

	public static class Count extends Named implements CountStatistic {
		private final long count;

		public Count(String name, long count) {
			super(name);
			this.count = count;
		}

		public long getCount() {
			return count;
		}
	}

	public static class Range extends Named implements RangeStatistic {
		private final long low, current, high;

		public Range(String name, long low, long current, long high) {
			super(name);
			this.low = low;
			this.current = current;
			this.high = high;
		}

		public long getLowWaterMark() {
			return low;
		}

		public long getCurrent() {
			return current;
		}

		public long getHighWaterMark() {
			return high;
		}
	}
}
