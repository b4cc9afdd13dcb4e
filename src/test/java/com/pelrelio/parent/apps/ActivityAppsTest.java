package com.pelrelio.parent.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;
import static testutil.SyncState.set;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.storage.FirebaseStorage;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.genio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.sync.AuthManager;
import app.sync.IconDownloader;
import app.sync.ServiceManager;
import app.ui.HighlightLayout;
import app.ui2.AppListStore;
import testutil.LinkedParent;
import testutil.MainMenu;

/**
 * The apps screen (analysis/planner-apps.md A1-A11, advanced.md H1), opened with the Intent of the main
 * menu's apps row for a signed-in parent whose child's phone has written its apps under ap/<child>.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // every row on screen
public class ActivityAppsTest {
    private static final String child = LinkedParent.SERIAL;
    private Context ctx;
    private ActivityController<ActivityApps> controller;

    @Before
    public void setUp() {
        ctx = LinkedParent.reset();
        IconDownloader.cancel();
        IconDownloader.resume();
        putApp("com.chat.app", "Chat", "1", "8", true);
        putApp("com.math.app", "Mates", "1", "3", true);
        putApp("com.game.app", "Juego", "0", "4", true);
        putApp("com.new.app", "Nueva", "1", "0", true);
    }

    @After
    public void tearDown() {
        MainMenu.close();
    }

    /** An app as the child's phone writes it (la "1": listed; sc: shown). */
    private void putApp(String pkg, String label, String st, String mu, boolean sc) {
        putApp(pkg, label, st, mu, sc, "1");
    }

    private void putApp(String pkg, String label, String st, String mu, boolean sc, String la) {
        Map<String, Object> m = new HashMap<>();
        m.put("de", label);
        m.put("pn", pkg);
        m.put("st", st);
        m.put("mu", mu);
        m.put("sc", sc);
        m.put("la", la);
        set("ap/" + child + "/" + pkg.replace('.', '_'), m);
    }

    /** Runs the main looper and the session's worker thread; later() also lets 1 s of delayed posts run. */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            for (Looper l : ShadowLooper.getAllLoopers())
                if (l.getThread().getName().equals("ServiceManager") && l.getThread().isAlive()) shadowOf(l).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        settle();
    }

    private ActivityApps open() {
        controller = MainMenu.start(1, "Aplicaciones", ActivityApps.class); // an admin parent's menu row
        settle();
        later();
        return controller.get();
    }

    private GridView grid(ActivityApps a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.isResumed()) return f.getView().findViewById(R.id.lista);
        return null;
    }

    private List<String> names(ActivityApps a) {
        GridView g = grid(a);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) out.add(((TextView) g.getChildAt(i).findViewById(R.id.txtOpc2)).getText().toString());
        return out;
    }

    private View row(ActivityApps a, String name) {
        GridView g = grid(a);
        return g.getChildAt(names(a).indexOf(name));
    }

    private void click(View v) {
        v.performClick();
        settle();
    }

    private void select(ActivityApps a, String name) {
        GridView g = grid(a);
        int pos = names(a).indexOf(name);
        g.performItemClick(g.getChildAt(pos), pos, pos);
        settle();
    }

    private String title(ActivityApps a) {
        return ((TextView) a.findViewById(R.id.tituloTab)).getText().toString();
    }

    @Test // A1 + A4: the child's listed apps, sorted, on the "all" page, also when the screen comes back after the process ended
    public void opensWithTheChildsApps() {
        putApp("com.hidden.app", "Oculta", "1", "3", true, "0"); // not listed
        putApp("com.android.vending", "Tienda", "1", "1", true); // a trusted package
        ActivityApps a = open();
        assertEquals(Arrays.asList("Chat", "Juego", "Mates", "Nueva"), names(a));
        assertEquals("Todas", title(a));
        assertTrue(a.findViewById(R.id.btnCompleto).isActivated());
        assertEquals(LinkedParent.CHILD, ((TextView) a.findViewById(R.id.bar_top_status)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); // loader closed
        ServiceManager.getInstance(a).restartAtLauncher();   // the process ended; still signed in, the screen comes back
        ActivityApps back = Robolectric.buildActivity(ActivityApps.class).setup().get();
        later();
        assertEquals(names(a), names(back));
    }

    @Test // A2: category by button and by swipe
    public void switchesCategoryByButtonAndBySwipe() {
        ActivityApps a = open();
        click(a.findViewById(R.id.btnEstudio));
        assertEquals("Estudio", title(a));
        assertEquals(Arrays.asList("Mates"), names(a));
        assertTrue(a.findViewById(R.id.btnEstudio).isActivated());
        assertFalse(a.findViewById(R.id.btnCompleto).isActivated());

        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(8);
        settle();
        assertEquals("Redes sociales", title(a));
        assertEquals(Arrays.asList("Chat"), names(a));
    }

    @Test // category filters: each page lists its category only, and follows a category change
    public void categoryPagesFollowTheStore() {
        ActivityApps a = open();
        click(a.findViewById(R.id.btnRecien));
        assertEquals(Arrays.asList("Nueva"), names(a));
        click(a.findViewById(R.id.btnDestacadas));
        assertEquals(0, names(a).size());
        click(a.findViewById(R.id.btnJugar));
        assertEquals(Arrays.asList("Juego"), names(a));
        set("ap/" + child + "/com_math_app/mu", "4");
        settle();
        assertEquals(Arrays.asList("Juego", "Mates"), names(a));
        click(a.findViewById(R.id.btnEstudio));
        assertEquals(0, names(a).size());
    }

    @Test // A3: search by name; Enter only hides the keyboard
    public void searchFiltersByName() {
        ActivityApps a = open();
        EditText search = a.findViewById(R.id.seachApp);
        search.setText("MAT");
        settle();
        assertEquals(Arrays.asList("Mates"), names(a));
        assertNotNull(search.getCompoundDrawables()[2]);
        shadowOf(a).setCurrentFocus(search);
        assertTrue(search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("MAT", search.getText().toString());
    }

    @Test // search with no match, then cleared
    public void searchWithNoMatchListsNothing() {
        ActivityApps a = open();
        EditText search = a.findViewById(R.id.seachApp);
        search.setText("zzz");
        settle();
        assertEquals(0, names(a).size());
        search.setText("");
        settle();
        assertEquals(4, names(a).size());
        assertNull(search.getCompoundDrawables()[2]);
    }

    @Test // A5: a tap on an app's icon blocks it on the child's phone
    public void iconTapBlocksTheApp() {
        ActivityApps a = open();
        click(row(a, "Mates").findViewById(R.id.imgLogo));
        assertEquals("0", get("ap/" + child + "/com_math_app/st"));
        assertFalse(((Map<?, ?>) get("nt/" + child)).isEmpty());
    }

    @Test // status cycling: shown app 1 -> 0 -> 2 -> 1; hidden app 1 -> 0 -> 1; camera only with webcam on
    public void statusCycles() {
        putApp("com.quiet.app", "Quieta", "1", "3", false);
        putApp("com.mediatek.camera", "Camara", "1", "7", true);
        set("co/" + child + "/ca", 0); // camera off on the child's phone
        ActivityApps a = open();
        for (String st : new String[]{"0", "2", "1"}) {
            click(row(a, "Mates").findViewById(R.id.imgLogo));
            assertEquals(st, get("ap/" + child + "/com_math_app/st"));
        }
        click(row(a, "Quieta").findViewById(R.id.imgLogo));
        assertEquals("0", get("ap/" + child + "/com_quiet_app/st"));
        click(row(a, "Quieta").findViewById(R.id.imgLogo));
        assertEquals("1", get("ap/" + child + "/com_quiet_app/st"));
        click(row(a, "Camara").findViewById(R.id.imgLogo));
        assertEquals("1", get("ap/" + child + "/com_mediatek_camera/st"));
    }

    @Test // A6: a tap selects an app (menu offers the move); a long press shows its package
    public void selectAndShowPackage() {
        ActivityApps a = open();
        select(a, "Mates");
        assertTrue(((CheckedTextView) row(a, "Mates").findViewById(R.id.txtOpc2)).isChecked());
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.mnuAgregar).isVisible());
        GridView g = grid(a);
        int pos = names(a).indexOf("Chat");
        g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(pos), pos, pos);
        assertEquals("com.chat.app", ShadowToast.getTextOfLatestToast());
    }

    private GridView modes() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d.findViewById(R.id.listaOpc);
    }

    @Test // A7: the selected apps move to the mode picked in ModeDialogs
    public void moveSelectedAppsToAMode() {
        ActivityApps a = open();
        select(a, "Mates");
        select(a, "Chat");
        shadowOf(a).clickMenuItem(R.id.mnuAgregar);
        GridView modes = modes();
        assertEquals(7, modes.getAdapter().getCount());
        modes.performItemClick(null, 2, 2); // 1 featured, 3 study, 4 games
        settle();
        assertEquals("4", get("ap/" + child + "/com_math_app/mu"));
        assertEquals("4", get("ap/" + child + "/com_chat_app/mu"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test // H1: the picker leaves out the page's own mode; closing it without a pick writes nothing
    public void modePickerOmitsTheCurrentMode() {
        ActivityApps a = open();
        click(a.findViewById(R.id.btnEstudio));
        select(a, "Mates");
        shadowOf(a).clickMenuItem(R.id.mnuAgregar);
        GridView modes = modes();
        assertEquals(6, modes.getAdapter().getCount());
        for (int i = 0; i < 6; i++)
            assertNotEquals(a.getString(R.string.modoestudio), ((Elementos) modes.getAdapter().getItem(i)).getName());
        ShadowDialog.getLatestDialog().dismiss();
        settle();
        assertEquals("3", get("ap/" + child + "/com_math_app/mu"));
    }

    @Test // A8: the title opens the section's information, the help button the tour
    public void infoAndHelp() {
        ActivityApps a = open();
        a.findViewById(R.id.bar_top_title).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        a.findViewById(R.id.bar_top_help).performClick();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof HighlightLayout);
    }

    @Test // A9: the child's changes reach the list, and a stored icon reaches its row
    public void syncedChangesAndIconsReachTheList() {
        Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        FirebaseStorage.getInstance("gs://storage-bucket.example").getReference().child("pkicons/com_math_app.png").putBytes(png.toByteArray());
        ActivityApps a = open();
        later(); // the icon is downloaded, then decoded for its row
        later();
        ImageButton logo = row(a, "Mates").findViewById(R.id.imgLogo);
        assertNotNull(IconDownloader.loadIcon(ctx, "com.math.app"));
        assertSame(IconDownloader.loadIcon(ctx, "com.math.app"), logo.getDrawable());
        assertNotSame(logo.getDrawable(), ((ImageButton) row(a, "Chat").findViewById(R.id.imgLogo)).getDrawable());

        putApp("com.map.app", "Mapa", "1", "1", true);
        settle();
        assertTrue(names(a).contains("Mapa"));
    }

    @Test // A10: offline wait dialog on resume; signing out closes the screen; after it, no more syncing
    public void offlineDialogAndTeardown() {
        ActivityApps a = open();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause().resume();
        later();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        AuthManager.signOut();
        settle();
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        putApp("com.late.app", "Tarde", "1", "1", true);
        assertEquals(-1, new AppListStore(ctx, child).indexOfApp("com.late.app"));
    }

    @Test // A11: the store the planner reads holds each app's categories and the camera apps' state
    public void appListStoreForThePlanner() {
        putApp("com.mediatek.camera", "Camara", "0", "7", true);
        open();
        AppListStore store = new AppListStore(ctx, child);
        assertEquals(5, store.getVisibleApps().size());
        assertEquals(3, store.findApp("com.math.app").getPrimaryCategory());
        assertEquals("com.mediatek.camera=0", store.serializeSelection());
    }
}
