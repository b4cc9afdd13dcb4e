package app.calls;

/** Tab of the allowed outgoing numbers (PhoneFilterList type 2). */
public class AllowedOutgoingList extends CallListFragment {
	public AllowedOutgoingList() {
		this(false);
	}

	public AllowedOutgoingList(boolean canAdd) {
		super(canAdd);
		mode = 2;
	}
}
