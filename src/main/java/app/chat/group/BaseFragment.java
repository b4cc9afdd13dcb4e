package app.chat.group;

import androidx.fragment.app.Fragment;

import com.pelrelio.familychat.MainChatActivity;

/**
 * A page of MainChatActivity's pager. The pager resumes only the page on screen, which then tells
 * the activity that it is the current page.
 */
public class BaseFragment extends Fragment {

    /** Takes text shared into the chat; pages that can use it override this. */
    public void setFilter(String text) {
    }

    public void reloadContacts() {
        refresh();
    }

    public void refresh() {
    }

    /** True while this page is the one on screen. */
    public boolean canGoBack() {
        return isResumed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainChatActivity) {
            ((MainChatActivity) getActivity()).setCurrentFragment(this);
        }
    }
}
