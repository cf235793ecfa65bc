/*
 * Shows the signed-in user's points history as a vertical list. onCreate inflates the layout and
 * wires the back button, then loadData attaches an adapter over the shared records list, shows a
 * loading dialog and asks ApiClient for the score records of the user key stored in Prefs. On
 * success, parseRecords turns the JSON array into ScoreRecord rows appended to the list the
 * adapter already holds, and the adapter redraws. The loading dialog is dismissed on both success
 * and failure.
 */
package io.cymeria.hd.setting;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import io.cymeria.app.Prefs;
import io.cymeria.app.R;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.ui.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreRecordActivity extends Activity implements View.OnClickListener {
    private ImageButton backButton;
    private TextView titleView;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ScoreAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Shared by the activity and the adapter. loadData hands this same list to ScoreAdapter, and
     * parseRecords appends into it and returns it, so the reassignment in onSuccess keeps the same
     * object.
     */
    private ArrayList<ScoreRecord> records = new ArrayList<ScoreRecord>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_record);
        initViews();
        loadData();
    }

    private void initViews() {

        backButton = (ImageButton) findViewById(R.id.btn_topbar_back);
        titleView = (TextView) findViewById(R.id.tv_topbar_title);
        recyclerView = (RecyclerView) findViewById(R.id.rv_show_score);
        loadingDialog = new LoadingDialog(this);
        backButton.setOnClickListener(this);

    }

    private void loadData() {
        titleView.setText(getString(R.string.points_record));
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is attached before the request is sent, so the list is shown empty while the
        // loading dialog is up.
        adapter = new ScoreAdapter(records);
        recyclerView.setAdapter(adapter);
        loadingDialog.show();
        ApiClient.getScoreRecord(Prefs.getInt("userKey"), 0, new ApiClient.ResponseCallback() {
            @Override
            public void onRawData(byte[] data) {

            }

            @Override
            public void onSuccess(Object data) {
                // A null payload adds no rows. A non-null payload is cast straight to JSONArray,
                // so the callback must deliver that type here.
                if (data!=null){
                    JSONArray jsonArray= (JSONArray) data;
                    records=parseRecords(jsonArray,records);
                    adapter.setRecords(records);
                }
                // Reached on success even when data is null. onFailure only hides the dialog after
                // checking isShowing, and leaves the list as it was.
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(int errorCode) {
                if (loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_topbar_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the list that the adapter still references once the activity is torn down.
        records.clear();
    }

    /**
     * Caches the two text views of one item_score_record row so that binding does not repeat
     * findViewById.
     */
    static class ScoreViewHolder extends RecyclerView.ViewHolder {
        TextView descriptionView;
        TextView scoreView;

        ScoreViewHolder(View itemView) {
            super(itemView);
            descriptionView = (TextView) itemView.findViewById(R.id.tv_item_des_score);
            scoreView = (TextView) itemView.findViewById(R.id.tv_item_show_score);
        }
    }

    /**
     * Converts each array element into a ScoreRecord appended to the given list, and returns that
     * same list. Each element is parsed in its own try block. A JSONException, such as a scoreCost
     * that is not a number, prints a stack trace and skips only that entry; later entries are
     * still parsed.
     */
    public ArrayList<ScoreRecord> parseRecords(JSONArray jsonArray, ArrayList<ScoreRecord> records) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                ScoreRecord scoreRecord = new ScoreRecord();
                String createAt = null;
                String scoreReason=null;
                String scoreCost=null;

                if (jsonObject.has("createAt")) {
                    createAt = jsonObject.getString("createAt");
                }
                if (jsonObject.has("scoreType")) {
                    String scoreType = jsonObject.getString("scoreType");
                    // The raw scoreType is kept as the reason when no case below matches. It is
                    // also kept for "bind" with no saved socialType or an unhandled one, and for
                    // "pay" without a remark.
                    scoreReason=scoreType;
                    switch (scoreType) {
                        case "share":
                            scoreReason=getString(R.string.share_score);
                            break;
                        case "ads":
                            scoreReason=getString(R.string.Watch_video);
                            break;
                        case "download":
                            scoreReason=getString(R.string.download_video);
                            break;
                        case "newUser":
                            scoreReason=getString(R.string.new_User);
                            break;
                        case "send":
                            scoreReason=getString(R.string.share_score);
                            break;
                        case "invite":
                            scoreReason=getString(R.string.invite_User);
                            break;
                        case "bind":
                            // The bind label comes from the socialType saved locally in Prefs, not
                            // from the record. Every bind entry therefore shows the current
                            // account's binding kind.
                            if (!TextUtils.isEmpty(Prefs.getString("socialType"))){
                                switch (Prefs.getString("socialType")){
                                    case "Google":
                                        scoreReason=getString(R.string.Bind_Google);
                                        break;
                                    case "Facebook":
                                        scoreReason=getString(R.string.Bind_Facebook);
                                        break;
                                }
                            }
                            break;
                        case "pay":
                            if (jsonObject.has("remark")){
                                String remark = jsonObject.getString("remark");
                                // remark "1" maps to the removal-purchase text, while "2" and any
                                // other value map to the points-purchase text.
                                switch (remark){
                                    case "1":
                                        scoreReason=getString(R.string.Purchase_Remove);
                                        break;
                                    case "2":
                                        scoreReason=getString(R.string.Purchase_points);
                                        break;
                                    default:
                                        scoreReason=getString(R.string.Purchase_points);
                                        break;

                                }
                            }
                            break;

                    }

                }
                if (jsonObject.has("scoreCost")) {
                    int score=jsonObject.getInt("scoreCost");
                    // Positive costs get an explicit plus sign, e.g. 20 becomes "+20". Zero and
                    // negatives use the plain number, e.g. -5 stays "-5" and 0 stays "0".
                    if (score>0){
                        scoreCost="+"+score;
                    }else {
                        scoreCost=score+"";
                    }
                }

                // Date and reason are joined by two spaces, and a missing field prints as "null".
                // For example, no createAt with scoreType "share" gives "null  " followed by the
                // share text.
                scoreRecord.label=createAt+"  "+scoreReason;
                scoreRecord.points = scoreCost;
                records.add(scoreRecord);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return records;

    }


    /**
     * Binds ScoreRecord rows to item_score_record views, reading whatever list it currently holds.
     * That list starts as the activity's records list.
     */
    public static class ScoreAdapter extends RecyclerView.Adapter<ScoreViewHolder> {
        private ArrayList<ScoreRecord> records;

        ScoreAdapter(ArrayList<ScoreRecord> records) {
            super();
            this.records = records;

        }

        /**
         * Replaces the backing list and redraws every row. The call in onSuccess passes the list
         * the adapter already holds, so there it only triggers the refresh.
         */
        void setRecords(ArrayList<ScoreRecord> records) {
            this.records = records;
            //通知recyclerView更新
            notifyDataSetChanged();
        }

        @Override
        public ScoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_score_record, parent, false);
            return new ScoreViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ScoreViewHolder holder, int position) {
            ScoreRecord scoreRecord = records.get(position);
            holder.descriptionView.setText(scoreRecord.label);
            holder.scoreView.setText(scoreRecord.points);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows instead of throwing.
            return records == null ? 0 : records.size();
        }

    }


    /**
     * One display row: label holds the date and reason text, and points holds the signed score
     * string; either may be null.
     */
    public static class ScoreRecord {

        public String label;
        public String points;

    }


}
