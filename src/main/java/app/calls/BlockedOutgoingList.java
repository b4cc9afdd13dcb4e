package app.calls;

/** Tab of the blocked outgoing numbers (PhoneFilterList type 3). */
public class BlockedOutgoingList extends CallListFragment {
	public BlockedOutgoingList() {
		this(false);
	}

	public BlockedOutgoingList(boolean canAdd) {
		super(canAdd);
		mode = 3;
	}
}
