package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;
import com.pelrelio.parent.MainOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainOptionAdapterTest {

    @Test
    public void listAndGridRowsShowTitleSavedMarkAndUnreadState() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsStore.getInstance(activity).setLlamadasCheckServer(7);
        MainOption calls = new MainOption(activity.getString(R.string.llamadas), "", R.drawable.ic_call_black_24dp, 7, 7);
        MainOption messages = new MainOption(activity.getString(R.string.mensajes), "2 nuevos", R.drawable.ic_chat_black_24dp, 2, 5);
        messages.setUnreadCount(1);
        ArrayList<MainOption> options = new ArrayList<>(List.of(calls, messages));
        ListView parent = new ListView(activity);

        MainOptionAdapter list = new MainOptionAdapter(activity, 0, options);
        View row = list.getView(0, null, parent);
        CheckedTextView title = row.findViewById(R.id.txtOpc2);
        assertEquals("Llamadas", title.getText().toString());
        assertTrue(title.isChecked());
        assertEquals(R.drawable.vacio, shadowOf(title.getCheckMarkDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row.findViewById(R.id.txtOpcDescription).getVisibility());
        assertEquals(R.drawable.ic_call_black_24dp, row.findViewById(R.id.imgMain).getTag(R.id.help_show_item));
        assertEquals("2 nuevos", ((TextView) list.getView(1, null, parent).findViewById(R.id.txtOpcDescription)).getText().toString());

        MainOptionAdapter grid = new MainOptionAdapter(activity, 1, options);
        View cell = grid.getView(1, null, parent);
        assertEquals("Mensajes", ((TextView) cell.findViewById(R.id.txtOpc2)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.imgState).getVisibility());
        assertEquals(View.GONE, grid.getView(0, null, parent).findViewById(R.id.imgState).getVisibility());
    }
}
