/*
 * Shows the user's history entries in a list fetched through the Api object from Global, and lets
 * a long press delete an entry. onCreate registers the activity as the Api listener, binds the
 * list to a HistoryAdapter over the data list, and requests the history. onApiDone parses each
 * reply: it either refills data and refreshes the adapter, or, after a successful "remove",
 * confirms the removal and requests the history again. The adapter and the parser share the data
 * list, so it is cleared and refilled in place rather than replaced. Error replies and failed
 * calls are shown as ErrorDialog instances run on the UI thread.
 */
package com.talmeren.hospitalfinal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity implements Api.ApiListener {
    private Api api;
    private ListView lvOptions;
    /**
     * Backing list for the adapter. parseListModelJson clears and refills this same instance, so
     * the adapter must keep a reference to it rather than a copy.
     */
    private ArrayList<ListModel> data;
    private ArrayAdapter<ListModel> adapter;
    private TextView tvColorInfo;

    /**
     * Created in the constructor, before onCreate, so the list exists when the adapter is built
     * and when any reply arrives.
     */
    public HistoryActivity() {
        data = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        api = Global.getApi();

        // Makes this activity the receiver of onApiDone and onApiError before any request is sent.
        // The history call at the end of onCreate depends on this.
        api.setListener(this);
        lvOptions = (ListView) findViewById(R.id.lvOptions);

        // Each row is inflated from options_layout with its text put in tvOption. HistoryAdapter
        // then colors the row by the item's state.
        adapter = new HistoryAdapter(
                HistoryActivity.this,
                R.layout.options_layout,
                R.id.tvOption,
                data
        );

        lvOptions.setAdapter(adapter);
        // A short tap only shows an explanatory dialog. Deletion is reachable only through the
        // long press below.
        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new AlertDialog.Builder(HistoryActivity.this)
                        .setMessage("برای حذف نوبت دست خود را روی نوبت نگه دارید.")
                        .setTitle("توضیحات")
                        .setPositiveButton("باشه", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Global.hideLoading(HistoryActivity.this);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        lvOptions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Held as a final reference so the positive-button callback still removes the
                // object that was pressed, even after data has been refilled.
                final ListModel item = data.get(position);
                new AlertDialog.Builder(HistoryActivity.this)
                        .setMessage("آیا از حذف نوبت اطمینان دارید ؟")
                        .setTitle("توضیحات")
                        .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The loading indicator shown here is hidden at the start of
                                // onApiDone when the reply to remove arrives.
                                Global.showLoading(HistoryActivity.this);
                                api.remove(item.getRetVal());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Global.hideLoading(HistoryActivity.this);
                                dialog.dismiss();
                            }
                        })
                        .show();
                // Returning true consumes the long press, so the short-tap listener does not also
                // fire for it.
                return true;
            }
        });

        tvColorInfo = (TextView) findViewById(R.id.textView4);
        tvColorInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens a cancelable dialog whose content comes from color_info_layout. No Api
                // call is involved.
                final AppCompatDialog dialog = new AppCompatDialog(HistoryActivity.this);
                dialog.setTitle("");
                dialog.setContentView(R.layout.color_info_layout);
                dialog.setCancelable(true);

                dialog.show();

            }
        });

        // The initial request. Its reply reaches onApiDone with a command other than "remove", so
        // it goes through parseListModelJson and fills the list.
        api.history();

    }

    @Override
    public void onApiError(String command, String message) {
        // The screen closes once the error dialog's button is pressed.
        ErrorDialog dialog = new ErrorDialog(message, HistoryActivity.this);
        dialog.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HistoryActivity.this.finish();
            }
        });
        // Both the dialog and the hiding of the loading indicator are posted through
        // runOnUiThread, so this callback can run on any thread.
        runOnUiThread(dialog);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.hideLoading(HistoryActivity.this);
            }
        });
    }

    @Override
    public void onApiDone(final String command, String response) {
        // Posted first, whatever the outcome, so the indicator shown before a request does not
        // stay up after the reply.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.hideLoading(HistoryActivity.this);
            }
        });
        try
        {
            JSONObject o = new JSONObject(response);
            // A reply without "result" is forced into the catch block. That block shows the same
            // generic connection-error dialog used for malformed JSON.
            if (!o.has("result"))
                throw new Exception();
            if (o.getString("result").equalsIgnoreCase("ok")) {
                // A successful remove shows a confirmation and then requests the history again.
                // The second reply takes the else branch and rebuilds the list without the removed
                // entry.
                if(command.equalsIgnoreCase("remove")){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(HistoryActivity.this)
                                    .setMessage("کاربر گرامی نوبت شما با موفقیت حذف شد.")
                                    .setTitle("توضیحات")
                                    .setPositiveButton("باشه", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();

                                        }
                                    })
                                    .show();

                        }
                    });
                    api.history();
                }else {
                    // Any other successful command is treated as a history reply.
                    parseListModelJson(o);
                }
            }
            else {

                // "fatalError" closes the screen once its dialog is acknowledged. Any other non-ok
                // result only shows the server's message and leaves the screen open.
                if(o.getString("result").equalsIgnoreCase("fatalError")){
                    ErrorDialog dialog = new ErrorDialog(o.getString("message"), HistoryActivity.this);
                    dialog.setListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HistoryActivity.this.finish();
                        }
                    });
                    runOnUiThread(dialog);
                }
                else {
                    runOnUiThread(new ErrorDialog(o.getString("message"), HistoryActivity.this));
                }
            }
        }
        catch (Exception e)
        {
            runOnUiThread(new ErrorDialog("ارتباط با سرور دچار مشکل شده است لطفا دوباره سعی کنید", HistoryActivity.this));
        }
    }

    /**
     * Rebuilds data from the reply's "List" array, reading Name and Index from each element and
     * using State when present, 0 otherwise. For example, {"Name":"a","Index":3} becomes a row
     * with state 0, which HistoryAdapter paints green. A missing "List", Name or Index throws
     * JSONException, and onApiDone turns that into the connection-error dialog.
     */
    private void parseListModelJson(JSONObject o) throws JSONException {
        // Cleared first so a reload after a removal replaces the previous rows instead of
        // appending to them.
        data.clear();

        JSONArray array = o.getJSONArray("List");
        for (int i = 0; i < array.length(); i++) {
            JSONObject inObj = array.getJSONObject(i);
            if(inObj.has("State")) {
                data.add(new ListModel(inObj.getString("Name"),
                        inObj.getInt("Index"),inObj.getInt("State")));
            }else {
                data.add(new ListModel(inObj.getString("Name"),
                        inObj.getInt("Index"),0));
            }
        }
        // An empty list shows a notice, but the adapter is still notified below so the old rows
        // disappear.
        if (data.size() == 0) {
            runOnUiThread(new ErrorDialog("در این قسمت هیج انتخابی وجود ندارد", HistoryActivity.this));
        }
        // The refresh is posted to the UI thread because the ListView may only be updated there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
             adapter.notifyDataSetChanged();
            }
        });
    }
}
