/*
 * Only the conflict strategy is stored, for DriveContents.commit to read; setNotifyOnCompletion
 * drops its flag.
 */
package com.google.android.gms.drive;

/**
 * Stand-in for Google Play services' ExecutionOptions for a commit. KEEP_REMOTE: if the file
 * changed on Drive since it was opened, the commit leaves it as it is. No completion events are
 * sent: nothing here listens for them.
 */
public final class ExecutionOptions {
	public static final int CONFLICT_STRATEGY_OVERWRITE_REMOTE = 0;
	public static final int CONFLICT_STRATEGY_KEEP_REMOTE = 1;

	final int conflictStrategy;

	private ExecutionOptions(int conflictStrategy) {
		this.conflictStrategy = conflictStrategy;
	}

	public static final class Builder {
		private int conflictStrategy = CONFLICT_STRATEGY_OVERWRITE_REMOTE;

		public Builder setNotifyOnCompletion(boolean notify) {
			return this;
		}

		public Builder setConflictStrategy(int strategy) {
			conflictStrategy = strategy;
			return this;
		}

		public ExecutionOptions build() {
			return new ExecutionOptions(conflictStrategy);
		}
	}
}
