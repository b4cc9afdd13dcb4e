package app.calls;

/** Tab of the blocked incoming numbers (PhoneFilterList type 1). */
public class BlockedIncomingList extends CallListFragment {
	public BlockedIncomingList() {
		this(false);
	}

	public BlockedIncomingList(boolean canAdd) {
		super(canAdd);
		mode = 1;
	}
}
