/*
 * Lets the user swap the five on-court players of one team in a game and send the changes to the
 * server. On start it reads the game id and a local roster from DataHolder, and loadsMembers then
 * fetches the current players over HTTP and fills five name and back-number slots. Each slot
 * button fetches the candidate list through loadSubstituteMember and opens a list dialog;
 * confirming a pick writes the new name and number into that slot and records the number in
 * backArray for duplicate checks. The save button builds one out/in entry per filled slot and
 * sends it with putScoreMember, closing the screen on success. All requests run on AsyncTask, so
 * view work stays in onPreExecute and onPostExecute, and isBusy keeps list dialogs to one at a
 * time.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabOneActivity extends Activity {
    public static final String TAG = TabOneActivity.class.getSimpleName();
    /**
     * Row picked in the open list dialog. It is reset to null each time a list dialog opens and
     * after a pick is confirmed, so the ok button sees only a choice made in the current dialog.
     */
    private JSONObject object_member;
    private ViewHolder vh = new ViewHolder();
    /**
     * Searched by lineup_id in findMemberFromLineups, so loaded slots show the roster's stored
     * name and number rather than the web record's.
     */
    private JSONArray lineups;                 // メンバー一覧
    private JSONArray curtMembers;             // ウェブから出場選手
    /**
     * Read once in onCreate and passed to every request: the initial load, the candidate list and
     * the save.
     */
    private String game_id;
    private String team_abbr;
    /**
     * Picks the slot-button path (list dialog when true, number pad when false) and, at save,
     * whether each entry carries in_lineup_id or in_lineup_uniform_number.
     */
    private boolean registered = true ;
    private Integer mSelectedItem;              // 選択された項目
    private Boolean mselected = false;          // リストの項目がクリックされたかどうか
    /**
     * Keys are slot indexes 0 to 4, and each value is a one-key map holding the picked number as a
     * string. A new pick for the same slot overwrites the old one. A non-empty map is what makes
     * the save send a request.
     */
    private Map<Integer, Object> backArray = new HashMap<>();  // チェックされた選手の背番号を取得するためのもの
    /**
     * Stops two list dialogs from being opened at once. It is set by a slot button and cleared
     * by the list dialog's dismiss listener, or when the list could not be loaded.
     */
    private boolean isBusy = false ;

    /**
     * アクティビティ
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The slot lists must be filled before loadsMembers returns, because its onPostExecute
        // writes into them by index.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabone);

        // パラメータ受け取り
        DataHolder instance = DataHolder.getInstance();
        // The game id and roster come from the DataHolder singleton, while the team abbreviation
        // comes from the intent and is used only for the save button label.
        game_id = instance.getGameId();
        lineups = instance.getLineups(false);

        Intent intent = getIntent();
        team_abbr = intent.getStringExtra("team_abbr");

        final Button btn_tab_save = findViewById(R.id.tab_save_btn); // チーム保存ボタン
        btn_tab_save.setTransformationMethod(null);                          // 大文字変換を無効化
        btn_tab_save.setText(team_abbr + "の交代を保存");                    // チーム略称のセット

        // Index i of memberList and backNumList is the same slot (member1 with back_num1, and so
        // on). Every slot-indexed method relies on both lists keeping this order.
        vh.memberList.add(findViewById(R.id.member1));
        vh.memberList.add(findViewById(R.id.member2));
        vh.memberList.add(findViewById(R.id.member3));
        vh.memberList.add(findViewById(R.id.member4));
        vh.memberList.add(findViewById(R.id.member5));

        vh.backNumList.add(findViewById(R.id.back_num1));
        vh.backNumList.add(findViewById(R.id.back_num2));
        vh.backNumList.add(findViewById(R.id.back_num3));
        vh.backNumList.add(findViewById(R.id.back_num4));
        vh.backNumList.add(findViewById(R.id.back_num5));

        // The fetch is asynchronous, so the slots stay empty until the response arrives, and the
        // slot buttons already work before then.
        loadsMembers();                     // 選手の出場状態とモーダルの為のデータ値を取得

        btn_tab_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn_tab_save = findViewById(R.id.tab_save_btn);
                // Disabled to stop a second submit while the request runs. It is re-enabled when
                // the request ends.
                btn_tab_save.setEnabled(false);
                loadContactsTabSave();
            }
        });

        Button btn_dialog1 = findViewById(R.id.sustitute_number1);
        btn_dialog1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy) {
                    isBusy = true;
                    // registered starts as true, so the list path runs with a 0-based index. The
                    // number pad path names the slot with the strings "1" to "5" instead.
                    if(registered == true) loadSubstituteMember(0);
                    else    openDialog("1");
                }
            }
        });
        Button btn_dialog2 = findViewById(R.id.sustitute_number2);
        btn_dialog2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy) {
                    isBusy = true;
                    if(registered == true) loadSubstituteMember(1);
                    else    openDialog("2");
                }
            }
        });
        Button btn_dialog3 = findViewById(R.id.sustitute_number3);
        btn_dialog3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy) {
                    isBusy = true;
                    if(registered == true) loadSubstituteMember(2);
                    else    openDialog("3");
                }
            }
        });
        Button btn_dialog4 = findViewById(R.id.sustitute_number4);
        btn_dialog4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy) {
                    isBusy = true;
                    if(registered == true) loadSubstituteMember(3);
                    else    openDialog("4");
                }
            }
        });
        Button btn_dialog5 = findViewById(R.id.sustitute_number5);
        btn_dialog5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy) {
                    isBusy = true;
                    if(registered == true) loadSubstituteMember(4);
                    else    openDialog("5");
                }
            }
        });
    }

    /**
     * 選手データ
     */
    // ******** 2.選手データ *********
    // ******** 選手と背番号の取得 *********
    private JSONObject findMemberFromLineups(int lineup_id) {
        // Linear scan in which the first match wins. Entries without lineup_id read as -1, so they
        // never match the non-negative ids passed by loadsMembers. Returns null when nothing
        // matches, and the caller then keeps the web record.
        JSONObject object_found = null;
        for (int i=0; i< lineups.length(); i++) {
            JSONObject object = lineups.optJSONObject(i);
            if (object != null) {
                int id = object.optInt("lineup_id", -1);
                if (id == lineup_id) {
                    object_found = object;
                    break;
                }
            }
        }
        return  object_found;
    }

    /**
     * The name is last name followed by first name with no separator; for example, last name "A"
     * and first name "B" show as "AB". The whole JSON object goes into the tag, and at save its
     * lineup_id becomes out_lineup_id. A later pick changes only the text, so the tag keeps the
     * outgoing player.
     */
    private void setMember(int index, JSONObject object) {
        // メンバー名を<TextView>にセット
        TextView member = vh.memberList.get(index);
        String lastName = object.optString("lineup_last_name");
        String firstName = object.optString("lineup_first_name");

        member.setText(lastName + firstName);

        // tagに選手データを設置
        member.setTag(object);
    }


   /**
    * The tag holds the player's lineup_id as an Integer, or 0 if the key is missing, because
    * optInt defaults to 0. At save it is read back through String.valueOf as in_lineup_id, so a
    * field that was never given a tag reads as "null".
    */
   private void setBackNum(int index, JSONObject object) {
        // 背番号を<EditText>にセットし、tagにlineup_idを設置
        EditText backNum = vh.backNumList.get(index);
        int id =  object.optInt("lineup_id");
        String uniformNumber = object.optString("lineup_uniform_number");
        backNum.setText(uniformNumber);
        backNum.setTag(Integer.valueOf(id));
    }

    /**
     * モーダルの開閉
     */
    // ******** 3.   モーダルの開閉 *********
    // ******** 選手未登録時、モーダルを開くメソッド *** 開始
    private void openDialog(final String param){

        // Number pad dialog: digit buttons append to numinput, clear empties it, close drops the
        // input, and ok copies the text into the back number field of the slot named by param.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_demo);

        final EditText edinput = dialog.findViewById(R.id.numinput);
        dialog.show();

        // 背番号を入力
        dialog.findViewById(R.id.num1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String uniformNumber = String.valueOf(edinput.getText());
                // A digit is added only while the text has at most two characters, so input stops
                // at three digits; for example, "12" plus 3 gives "123", and a fourth press does
                // nothing.
                if(edinput.getText().length()<=2){
                    edinput.setText(uniformNumber+"1");
                }
            }
        });

        dialog.findViewById(R.id.num2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String uniformNumber = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2){
                    edinput.setText(uniformNumber+"2");
                }
            }
        });

        dialog.findViewById(R.id.num3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String uniformNumber = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2){
                    edinput.setText(uniformNumber+"3");
                }
            }
        });

        dialog.findViewById(R.id.num4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String uniformNumber = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2){
                    edinput.setText(uniformNumber+"4");
                }
            }
        });

        dialog.findViewById(R.id.num5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String uniformNumber = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2){
                    edinput.setText(uniformNumber+"5");
                }
            }
        });

        dialog.findViewById(R.id.num6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String uniformNumber = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2){
                    edinput.setText(uniformNumber+"6");
                }
            }
        });

        dialog.findViewById(R.id.num7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String uniformNumber = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2){
                    edinput.setText(uniformNumber+"7");
                }
            }
        });

        dialog.findViewById(R.id.num8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String uniformNumber = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2){
                    edinput.setText(uniformNumber+"8");
                }
            }
        });

        dialog.findViewById(R.id.num9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String uniformNumber = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2){
                    edinput.setText(uniformNumber+"9");
                }
            }
        });

        dialog.findViewById(R.id.num0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String uniformNumber = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2){
                    edinput.setText(uniformNumber+"0");
                }
            }
        });

        dialog.findViewById(R.id.modal_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                edinput.setText("");
            }
        });

        dialog.findViewById(R.id.modal_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without copying anything into the slot.
                dialog.dismiss();
            }
        });

        // 選択ボタンをタッチした時の挙動
        Button btn_ok = dialog.findViewById(R.id.modal_ok);
        btn_ok.setText("ok");
        dialog.findViewById(R.id.modal_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 背番号の補完
                if(param == "1" ){
                    // Only the field's text changes. Its tag, which save reads as in_lineup_id,
                    // keeps whatever setBackNum stored earlier.
                    EditText et_mem1 = findViewById(R.id.back_num1);
                    et_mem1.setText(edinput.getText());
                    dialog.dismiss();
                }else if(param == "2" ){
                    EditText et_mem2 = findViewById(R.id.back_num2);
                    et_mem2.setText(edinput.getText());
                    dialog.dismiss();
                }else if(param == "3" ){
                    EditText et_mem3 = findViewById(R.id.back_num3);
                    et_mem3.setText(edinput.getText());
                    dialog.dismiss();
                }else if(param == "4" ){
                    EditText et_mem4 = findViewById(R.id.back_num4);
                    et_mem4.setText(edinput.getText());
                    dialog.dismiss();
                }else{
                    // Any param other than "1" to "4" lands here and fills slot five.
                    EditText et_mem5 = findViewById(R.id.back_num5);
                    et_mem5.setText(edinput.getText());
                    dialog.dismiss();
                }
            }
        });
    }

    // ******** 4.選手の情報をウェブから取得 、モーダルと連動*******
    // ******** モーダル表示データ取得メソッド *** 開始
    private void loadSubstituteMember(final int index) {
        // The candidate list is fetched in the background and kept in the task's own subMembers
        // field, so onPostExecute can hand it to the list dialog for the slot that was pressed.
        new AsyncTask<Void, Void, Boolean>() {
            private JSONArray subMembers;
            @Override
            protected Boolean doInBackground(Void... params)
            {
                Integer opposition  = 0;
                Context context = getApplicationContext();
                // getScoreMemberに引数3つを渡し、項目一覧をjson形式で受け取る
                String jsonWeb = HttpHelper.getScoreMember(context,opposition,game_id);
                // A null body is treated as a network failure. onPostExecute then shows a toast
                // and releases isBusy.
                if (jsonWeb == null) {
                    return false;        // 通信時にエラーが発生したかどうかを判断
                }
                try {
                    // jsonWebを取得
                    JSONObject jsonObject = new JSONObject(jsonWeb);
                    // 選手一覧のJSONArray取得
                    subMembers = jsonObject.getJSONArray("lineups");
                    Log.d(TAG, "lineups=" + subMembers.toString());
                    // Each row gets a joined lineup_name, because the list adapter binds that key
                    // and the server sends the name in two parts.
                    for ( int i =0 ; i < subMembers.length(); i++) {
                        JSONObject object = subMembers.optJSONObject(i);
                        String lastName = object.optString("lineup_last_name");
                        String firstName = object.optString("lineup_first_name");
                        object.put("lineup_name", lastName + firstName);
                        int uniformNumber = object.optInt("lineup_uniform_number", -1);
                        // A number that is missing, not an integer, or literally -1 reads as -1
                        // and the key is removed. The row then shows a blank number, and
                        // confirming that row does nothing because optString returns an empty
                        // string.
                        if ( uniformNumber == -1) {
                            object.remove("lineup_uniform_number");
                        }
                    }
                    return true;
                }catch (JSONException e) {
                    e.printStackTrace();
                    return  false;
                }
            }

            @Override
            protected void onPostExecute(Boolean successfully){

                if (successfully == true) {
                    // Opens the list dialog for the same slot index. From here on, isBusy is
                    // released by the dialog's dismiss listener.
                    openDialog(index, subMembers);
                } else {
                    // No dialog opens, so nothing else would release isBusy.
                    isBusy = false;
                    Toast.makeText(getApplicationContext(),
                            "情報取得に失敗しました。回線状態をご確認ください。"
                            , Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(successfully);
            }
        }.execute();
    }

    // ******** 4'.モーダル表示メソッド 選手たちを表示させる*** 開始
    private void openDialog(int index, final JSONArray array) {
        // -1 means no row is chosen yet. mselected is not reset here, so once any row in any
        // dialog has been clicked, getView recolours rows. A row picked in an earlier dialog
        // that was cancelled does not carry over.
        mSelectedItem = -1;
        object_member = null;

        // The dismiss listener runs for both cancel and a confirmed pick, which is why isBusy is
        // cleared there and not in each button.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_sublist);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isBusy = false;
            }
        });

        // リスト表示
        int resource   = R.layout.dialog_sublist_item;
        // Row keys are bound to item views by position in these arrays. Rows whose number key was
        // removed leave the number view empty.
        String[] from  = new String[] {"lineup_name", "lineup_uniform_number"};
        int[] to       = new int[] {R.id.lineup_name, R.id.lineup_uniform_number};


        final ListView lv = dialog.findViewById(android.R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                object_member = array.optJSONObject(position);
                for(int i=0; i<lv.getChildCount(); i++){
                    if(position == i ){
                        lv.getChildAt(i).setBackgroundColor(Color.parseColor("#D3D3D3"));
                    }else{
                        lv.getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                }
            }
        });
        // Recolours only a recycled convertView, which super.getView then reuses, so the colour
        // sticks. Nothing is recoloured until some row has been clicked (mselected true). The
        // selected row becomes light grey and every other recycled row white.
        final SimpleAdapter adapter = new SimpleAdapter(this, JsonHelper.toMapList(array), resource, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (mselected == true) {
                    if (position == mSelectedItem) { //もし選択されていたら背景色を変える
                        if (convertView != null) {
                            convertView.setBackgroundColor(Color.parseColor("#D3D3D3"));
                        }
                    } else {
                        if (convertView != null) {
                            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }
                    }
                }
                return super.getView(position, convertView, parent);
            }
        };
        lv.setAdapter(adapter); // リスト表示
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Storing the position and calling notifyDataSetChanged makes the list redraw its
                // rows through getView; for example, tapping row 2 sets mSelectedItem to 2, greys
                // that row and whitens the rest.
                mSelectedItem = position;
                mselected = true;
                object_member = array.optJSONObject(position);
                adapter.notifyDataSetChanged();
            }
        });

        // キャンセルボタン
        View cancel = dialog.findViewById(R.id.modal_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling drops the choice, because object_member and mSelectedItem are reset
                // when the next dialog opens.
                dialog.dismiss();
            }
        });

        // 選択ボタン
        View ok = dialog.findViewById(R.id.modal_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //select選択の処理
                if(object_member != null){
                    // Compared as a string. It is empty when the row has no number, since that key
                    // was removed during loading.
                    String uniformNumber = object_member.optString("lineup_uniform_number");
                    // 重複の確認  true : 重複　false:非重複
                    if (checkOverlap(uniformNumber) == true) {
                        // The duplicate alert leaves the list dialog open so another row can be
                        // chosen.
                        new AlertDialog.Builder(TabOneActivity.this)
                                .setMessage("選手が重複しています。")
                                .setPositiveButton("OK", null)
                                .show();
                    }else if(!uniformNumber.equals("")) {
                        // Reached only with a non-empty number. A row without one falls through
                        // both branches, and the dialog stays open with no message.
                        TextView member = vh.memberList.get(index);
                        String lastName = object_member.optString("lineup_last_name");
                        String firstName = object_member.optString("lineup_first_name");

                        // [モーダル選択]を[下書き]に反映
                        member.setText(lastName + firstName);

                        // backArrayにチェックされた人の背番号を保存
                        Map<String, Object> person = new HashMap<>();
                            // Stored under the slot index, replacing that slot's earlier pick, so
                            // the replaced number no longer counts in checkOverlap.
                            person.put("lineup_uniform_number", uniformNumber);
                            backArray.put(index, person);
                            // 連動
                            setBackNum(index, object_member);
                            object_member = null;
                            // Dismissing fires the dismiss listener, which frees the slot buttons
                            // again.
                            dialog.dismiss();

                    }
                }
                else{
                    // No row has been picked yet, so an alert is shown and the list dialog stays
                    // open.
                    DialogHelper.alert(TabOneActivity.this, R.string.no_member)
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        });
        dialog.show();
    }

    // 重複チェック　true : 重複　false:非重複
    private  Boolean checkOverlap(String check_num) {
        // Checks the number against every pick stored in backArray, including the one already held
        // by the slot being edited; players shown from the initial load are not in backArray and
        // are not compared. For example, with "7" stored for slot 0, checking "7" gives true and
        // "8" gives false. An empty map gives false.
        Boolean alert_overlap = false;
        for ( Map.Entry<Integer, Object> base : backArray.entrySet()) {
            Map<String, Object> backbase = (Map<String, Object>)base.getValue();
            // The ok handler is the only place that puts into backArray, and it always stores this
            // one-key map, so the cast and the get line up.
            if(backbase.get("lineup_uniform_number").equals(check_num)) {
                alert_overlap = true;
                break;
            }
        }
        return alert_overlap;
    }

    /**
     * 送信
     */
    // ******** 送信用メソッド ************* 開始
    private void loadContactsTabSave() {
        // This local list, not the roster field of the same name, is what gets sent.
        final          List<Map<String, Object>> lineups = new ArrayList<>();
        final          Map<Integer, Object>      numbers = new HashMap<>();
        final Context context = getApplicationContext();

        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Views are read in onPreExecute because it runs on the UI thread, whereas
                // doInBackground must not touch them.
                for(int i=0; i < vh.backNumList.size(); i++) {
                    // backNumListから背番号をとりだす。
                    EditText backNum    = vh.backNumList.get(i);
                    String uniformNumber = backNum.getText().toString();
                    // An Integer tag gives text such as "30". A field that setBackNum never
                    // touched gives "null".
                    String lineup_id   = String.valueOf(backNum.getTag());
                    Map<String, Object> map = new HashMap<>();
                    // Slot number is 1-based, 1 to 5.
                    map.put("position", i+1);

                    TextView member     = vh.memberList.get(i);
                    JSONObject object = (JSONObject)member.getTag();
                    if (object !=null) {
                        // The name view's tag still holds the player placed there by loading,
                        // because picks change only its text, so this is the outgoing player. A
                        // slot that was never loaded gets no out_lineup_id.
                        map.put("out_lineup_id", object.optInt("lineup_id"));
                    }
                    // 選択からへんこうしたときのときよう
                    if (registered == true){
                        map.put("in_lineup_id", lineup_id);
                    } else {
                        map.put("in_lineup_uniform_number", uniformNumber);
                    }
                    // 背番号から検索用テーブルに保存
                    numbers.put(parseInt(uniformNumber, -1), lineup_id);

                    // 送信リストに格納
                    if (!map.get("in_lineup_id").equals("null") ) {
                        // Slots whose in_lineup_id is the string "null" are left out. Every other
                        // slot is sent even if unchanged; for example, slot 1 swapped from id 12
                        // to 30 sends out 12 and in "30", and slot 2 loaded with id 15 and left
                        // alone sends out 15 and in "15".
                        lineups.add(map);
                    }
                }
            }
            @Override
            protected Boolean doInBackground(Void... arg0) {

                // If no pick was confirmed on this screen, nothing is sent, and true makes
                // onPostExecute close the screen as if saved.
                if (backArray.isEmpty()) {
                    return  true;
                }
                Integer opposition = 0;
                String jsonWeb = HttpHelper.putScoreMember(context, opposition, game_id, lineups);
                // A null body counts as failure, and the save button is re-enabled for another
                // try.
                if (jsonWeb == null) {
                    return false;        // 通信時にエラーが発生したかどうかを判断
                }
                return true ;
            }

            @Override
            protected  void onPostExecute(Boolean successfully){
                super.onPostExecute(successfully);
                // On success the screen is closed. On failure a toast is shown and the save
                // button can be pressed again.
                if(successfully == true ){
                    Button btn_tab_save = findViewById(R.id.tab_save_btn);
                    btn_tab_save.setEnabled(true);
                    finish();
                }else{
                    Button btn_tab_save = findViewById(R.id.tab_save_btn);
                    btn_tab_save.setEnabled(true);
                    Toast.makeText(getApplicationContext(),
                            "情報取得に失敗しました。回線状態をご確認ください。"
                            , Toast.LENGTH_LONG).show();
                }
            }

            // Any parse failure gives the default; for example, "" or "12a" gives -1, and "07"
            // gives 7.
            private int parseInt(String str, int defaultValue) {
                try {
                    int value = Integer.parseInt(str);
                    return value;
                }catch (Exception e) {
                    return  defaultValue;
                }
            }
        }.execute();
    }

    /**
     * 出場選手の読み込み
     */
    // ******** 1.総合データ*********
    // ******** 通信先からのデータ取得と、セット *********
    private void loadsMembers(){
        // The background step only fetches, checks that the body parses, and stores the raw string
        // in DataHolder. onPostExecute parses it again on the UI thread to fill the slots.
        new AsyncTask<Void, Void, Boolean>() {
            String jsonWeb;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            
            @Override
            protected Boolean doInBackground(Void... arg0) {
                Context context = getApplicationContext();
                jsonWeb = HttpHelper.getContactsWeb(context, game_id);
                // A null body leads to the failure toast, and the slots stay empty.
                if (jsonWeb == null) {
                    return false;
                }

                try {
                    Log.d("@@@@jsonWeb@@@@", jsonWeb);
                    // JSONとして解析できるか確認
                    JSONObject jsonObject = new JSONObject(jsonWeb);
                    DataHolder dataHolder = DataHolder.getInstance();
                    dataHolder.setWebInfo(jsonWeb);
                } catch (JSONException e) {
                    Log.d("@@@@jsonWeb@@@@", String.valueOf(e));
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean successfully) {
                super.onPostExecute(successfully);
                if (successfully == true) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonWeb);
                        // A body without a lineups array throws here. The exception is only
                        // printed, so the slots stay empty and no toast appears.
                        JSONArray curtMembers = jsonObject.getJSONArray("lineups");
                        Log.d(TAG, "lineups=" + curtMembers.toString());

                        // 情報を表示(出場選手のみ)
                        for (int i=0; i<curtMembers.length(); i++) {

                            JSONObject object = curtMembers.optJSONObject(i);
                            // Entries that are not objects, or that lack a non-negative lineup_id,
                            // are skipped but still use up their index. For example, [id 3, no id,
                            // id 9] fills slot 0 and slot 2 and leaves slot 1 empty.
                            if (object !=null) {
                                int lineup_id = object.optInt("lineup_id", -1);
                                if(lineup_id >= 0 ){
                                    // 出場リストを読み込んで選手を表示
                                    JSONObject member = findMemberFromLineups(lineup_id); // ベースの名前を取得
                                    // The local roster record is preferred for name and number,
                                    // and the web entry is used as it is when the roster has no
                                    // match.
                                    if (member != null) {
                                        object = member;
                                    }
                                    // メンバーと背番号を表示
                                    if (i < vh.memberList.size()) {
                                        // Entries past the fifth find no slot and are ignored.
                                        setMember(i, object);
                                    }
                                    if (i < vh.backNumList.size()) {
                                        setBackNum(i, object);
                                    }
                                }
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(getApplicationContext(),
                            "情報取得に失敗しました。回線状態をご確認ください。"
                            , Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     *
     * Holder
     *
     */
    private class ViewHolder {
        /**
         * Both lists are filled in onCreate in slot order, so index i in each list refers to the
         * same slot.
         */
        private List<TextView> memberList  = new ArrayList<>();
        private List<EditText> backNumList = new ArrayList<>();
    }
}
