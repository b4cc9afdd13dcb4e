package app.calls;

/** Tab of the allowed incoming numbers (PhoneFilterList type 0). */
public class AllowedIncomingList extends CallListFragment {
	public AllowedIncomingList() {
		this(false);
	}

	public AllowedIncomingList(boolean canAdd) {
		super(canAdd);
		mode = 0;
	}
}
