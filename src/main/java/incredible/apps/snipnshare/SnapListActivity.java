/*
 * Screen listing the snaps that FileHelper returns, with each file's name and resolution in a
 * two-line row, and opening EditorActivity for the tapped snap by its id. The list is read once in
 * onCreate and kept. Snaps added or removed later appear only when the screen is created again.
 * AdHelper is made here, initialised on every onResume and destroyed in onDestroy.
 */
package incredible.apps.snipnshare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import incredible.apps.snipnshare.db.FileHelper;
import incredible.apps.snipnshare.db.SnapFile;
import incredible.apps.snipnshare.utils.AdHelper;

import java.util.List;

/**
 * Lists the stored snaps whose files still exist, newest first; a tap opens one in the editor.
 */
public class SnapListActivity extends Activity {

    private AdHelper mAdHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snap_list);

        mAdHelper = new AdHelper(this);

        // final, so the click listener maps a position back to the same list the adapter shows.
        final List<SnapFile> snaps = FileHelper.getInstance().getAllList();

        ListView listView = (ListView) findViewById(R.id.snap_list);
        // When the list is empty, the empty view is shown in its place.
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setAdapter(new ArrayAdapter<SnapFile>(this, android.R.layout.simple_list_item_2, android.R.id.text1, snaps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row, and both texts are then overwritten,
                // since the default fills only text1 with toString.
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getFileName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getResolution());
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id, not the position, goes to the editor, which looks the snap up again.
                startActivity(EditorActivity.getIntent(SnapListActivity.this, snaps.get(position).id));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdHelper.initAdView();
    }

    @Override
    protected void onDestroy() {
        mAdHelper.destroy();
        super.onDestroy();
    }
}
