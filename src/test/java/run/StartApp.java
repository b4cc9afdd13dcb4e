package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

import app.common.AppUtils;
import app.common.SettingsStore;
import app.sync.AuthManager;
import app.sync.ServiceManager;

/**
 * Starts the app: the manifest's launcher activity under Robolectric, on the Firebase replacements
 * (a starting tree with -Dfirebase.database.json=FILE), and writes the screen it ends on to
 * target/startapp.png (-Dstartapp.png=FILE for another place). When the tree holds an account
 * (.auth/UID: email, password) the run signs it in, keeps its PIN (the 4-digit PIN whose md5Salted
 * value is the password) as the local PIN and its session loads the parent's data, as an earlier run
 * on this phone would have left them, so the launcher goes on to the main menu.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dfirebase.database.json=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signInAccountOfTree(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null && intent.getComponent() != null) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle(5);
            intent = shadowOf(screen).getNextStartedActivity();
        }
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("startapp.png", "target/startapp.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + screen.getClass().getName() + " -> " + png.getAbsolutePath());
    }

    private static void signInAccountOfTree(Application app) {
        final DataSnapshot[] accounts = new DataSnapshot[1];
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(".auth");
        ValueEventListener listener = new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { accounts[0] = snapshot; }
            public void onCancelled(DatabaseError error) { }
        };
        ref.addValueEventListener(listener);
        idle(1);
        ref.removeEventListener(listener);
        for (DataSnapshot account : accounts[0].getChildren()) {
            String email = String.valueOf(account.child("email").getValue());
            String password = String.valueOf(account.child("password").getValue());
            AuthManager.signIn(app, email, password);
            idle(1);
            SettingsStore.getInstance(app).setAccountName(email);
            for (int i = 0; i < 10000; i++) {
                String pin = String.format(Locale.ROOT, "%04d", i);
                if (AppUtils.md5Salted(email, pin).equals(password)) SettingsStore.getInstance(app).setPin(pin);
            }
            new ServiceManager(app);
            idle(5);
            return;
        }
    }

    private static void idle(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
