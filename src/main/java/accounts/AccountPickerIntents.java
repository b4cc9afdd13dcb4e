package accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The system account chooser; its result carries AccountManager.KEY_ACCOUNT_NAME.
 */
public class AccountPickerIntents {
    public static Intent chooseAccountIntent(Account selected, ArrayList<Account> allowable, String[] types,
            boolean alwaysPrompt, String description, String tokenType, String[] features, Bundle options) {
        return AccountManager.newChooseAccountIntent(selected, allowable, types, alwaysPrompt, description,
                tokenType, features, options);
    }
}
