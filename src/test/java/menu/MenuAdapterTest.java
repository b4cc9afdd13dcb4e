package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    @Test
    public void everyViewTypeDrawsItsRow() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ListView parent = new ListView(activity);
        for (int type = 0; type <= 15; type++) {
            Elementos item = new Elementos("Opción " + type, R.drawable.black_list, 5);
            View row = new MenuAdapter(activity, new ArrayList<>(List.of(item)), type).getView(0, null, parent);
            if (type == 8) {
                assertEquals(R.drawable.black_list, row.findViewById(R.id.imgLogo3).getTag(R.id.help_show_item));
                continue;
            }
            TextView label = row.findViewById(type == 1 ? R.id.switchLay : R.id.txtOpc2);
            if (label == null) label = row.findViewById(R.id.txtOpc);
            assertEquals("Opción " + type, label.getText().toString());
            if (type == 2 || type == 6 || type == 7 || type == 13 || type == 15) {
                assertTrue("type " + type, ((CheckedTextView) label).isChecked());
            }
        }
    }
}
