/*
 * Lets the user record substitutions for the opposing team's five on-court slots and send them to
 * the server. onCreate reads the current opposing lineup from the shared web info in DataHolder,
 * fills five name TextViews and five number EditTexts, and wires one button per slot. When the
 * opposition's roster is registered, that button fetches the roster in the background and shows a
 * pick list; otherwise it opens a keypad dialog for a uniform number. Both paths record the slot
 * in backArray_check, which the save task checks before sending anything. Saving first rejects
 * duplicate numbers across the five fields, then builds one entry per slot on the UI thread and
 * sends them with PUT or POST in the background, closing the screen on success.
 */
package com.calnenix.score.basketballscore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Slot indexes are 0-based in the ViewHolder lists and in loadSubstituteMember, but 1-based in the
 * keypad param, in the map keys and in the saved "position" value, so slot 3 is index 2 in the
 * lists and key 3 in the maps.
 */
public class TabTwoActivity extends Activity {

    public static final String TAG = TabTwoActivity.class.getSimpleName();
    private ViewHolder vh = new ViewHolder();
    /**
     * Chosen once in onCreate; it decides three things: pick list versus keypad per slot, PUT
     * versus POST on save, and whether each saved entry carries in_lineup_id or
     * in_lineup_uniform_number.
     */
    private boolean registered = false;

    /**
     * Keyed by 1-based slot with map values holding a "lineup_uniform_number" string; read and
     * written only inside the keypad dialog's OK handler.
     */
    private Map<Integer, Object> backArray = new HashMap<Integer, Object>();
    /**
     * Keyed by 1-based slot; each value is a map with one "lineup_uniform_number" string. Both the
     * keypad OK path and a pick from the roster list add to it. checkOverlap reads it to reject
     * numbers already chosen in this screen, and a non-empty map is what lets the save task send
     * its request.
     */
    private Map<Integer, Object> backArray_check = new HashMap<Integer, Object>();
    /**
     * Keyed by 1-based slot with the parsed number last entered on the keypad for that slot; a
     * later entry for the same slot replaces the earlier one.
     */
    private Map<Integer, Object> list_backNum = new HashMap<Integer, Object>();
    private String game_id;
    /**
     * Full lineup records from DataHolder, searched by lineup_id so on-court entries can be shown
     * with complete name and number fields.
     */
    private JSONArray lineups;
    private String opp_team_abbr;
    /**
     * On-court opposing lineup as given in the web info; besides filling the slots it is the first
     * source checkOverlap compares a typed number against.
     */
    private JSONArray curtMembers;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tabtwo);

        DataHolder holder = DataHolder.getInstance();
        this.game_id = holder.getGameId();
        // The records findMemberFromLineups looks up by lineup_id; the boolean argument is passed
        // through unchanged to DataHolder.
        this.lineups = holder.getLineups(true);

        Intent intent = this.getIntent();
        // The abbreviation only feeds the save button label; if the extra is absent, string
        // concatenation puts the text "null" in the label.
        opp_team_abbr = intent.getStringExtra("opp_team_abbr");

        final Button btn_tab_save = this.findViewById(R.id.tab_save_btn);
        // Clearing the transformation method stops the button from rewriting its text (for example
        // to capitals), so the label shows exactly as built.
        btn_tab_save.setTransformationMethod(null);
        btn_tab_save.setText(opp_team_abbr + "の交代を保存");

        String jsonWebInfo = holder.getWebInfo();

        // List order defines the slot order: entry i of curtMembers goes to memberList and
        // backNumList index i, and the save task reports it as position i + 1.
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

        try {
            JSONObject webInfo = new JSONObject(jsonWebInfo);
            // optInt yields 0 when the key is missing or not numeric, so a missing flag means the
            // roster is treated as unregistered.
            registered = webInfo.optInt("opposition_lineups_registered") != 0;

            curtMembers = webInfo.getJSONArray("opposition_lineups");
            Log.d(TAG, "opposition_lineups=" + curtMembers.toString());

            for (int i=0; i<curtMembers.length(); i++) {
                JSONObject object = curtMembers.optJSONObject(i);
                if (object != null) {
                    // Entries without a lineup_id get -1 and are skipped, leaving that slot's name
                    // and number empty.
                    int id = object.optInt("lineup_id", -1);
                    if (id >= 0) {
                        JSONObject member = findMemberFromLineups(id);
                        // When the id is absent from lineups, the on-court entry itself is shown,
                        // so its own name and number fields are used.
                        if (member != null) object = member;
                        // Only the first five entries have views; any further entries are looked
                        // up but not displayed.
                        if (i < vh.memberList.size()) {
                            setMember(i, object);
                        }
                        if (i < vh.backNumList.size()) {
                            setBackNum(i, object);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A parse failure, such as a missing opposition_lineups array, is only logged; slots
            // filled before the failure keep their values and the rest stay blank.
            e.printStackTrace();
        }


        /*選手を重複して選んでいないかチェック*/
        btn_tab_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Duplicate numbers among the five fields block the save with an alert that needs
                // no action; otherwise the request goes out.
                if (isOverlapPlayers()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TabTwoActivity.this);
                    builder.setMessage("選手が重複しています")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                //NOP
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    final Button btn_tab_save = TabTwoActivity.this.findViewById(R.id.tab_save_btn);
                    // Disabled so a second tap cannot start another request while one is running;
                    // onPostExecute enables it again on both outcomes.
                    btn_tab_save.setEnabled(false);
                    loadContactsTabSave();
                }
            }
        });

        /*メンバー情報を取得して値を埋め込む*/
        final Button btn_dialog1 = findViewById(R.id.sustitute_number1);
        btn_dialog1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same registered flag decides every slot: registered rosters get a pick list
                // for 0-based index 0, others get the keypad for slot "1". The other four buttons
                // follow this pattern with their own index.
                if (registered)
                    loadSubstituteMember(0);
                else
                    openDialog("1");
            }
        });

        final Button btn_dialog2 = findViewById(R.id.sustitute_number2);
        btn_dialog2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registered)
                    loadSubstituteMember(1);
                else
                    openDialog("2");
            }
        });

        final Button btn_dialog3 = findViewById(R.id.sustitute_number3);
        btn_dialog3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registered)
                    loadSubstituteMember(2);
                else
                    openDialog("3");
            }
        });

        final Button btn_dialog4 = findViewById(R.id.sustitute_number4);
        btn_dialog4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registered)
                    loadSubstituteMember(3);
                else
                openDialog("4");
            }
        });

        final Button btn_dialog5 = findViewById(R.id.sustitute_number5);

        btn_dialog5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registered)
                    loadSubstituteMember(4);
                else
                    openDialog("5");
            }
        });
    }

    /**
     * Linear scan that returns the first lineups entry whose lineup_id equals the argument, or
     * null when none matches. Non-object entries are skipped, and entries lacking lineup_id read
     * as -1, which the caller never passes because it filters out negative ids.
     */
    private JSONObject findMemberFromLineups(int lineup_id) {
        JSONObject result = null;

        for (int i=0; i<lineups.length(); i++) {
            JSONObject object = lineups.optJSONObject(i);
            if (object == null) continue;
            int id = object.optInt("lineup_id", -1);
            if (id != lineup_id) continue;
            result = object;
            break;
        }

        return result;
    }

    /**
     * Shows the name as last name followed directly by first name, with no separator. The whole
     * JSONObject goes into the view's tag, and the save task later reads lineup_id from it as
     * out_lineup_id, so this tag records who was on court when the screen opened.
     */
    private void setMember(int index, JSONObject object) {
        TextView member = vh.memberList.get(index);
        String lastName = object.optString("lineup_last_name");
        String firstName = object.optString("lineup_first_name");
        member.setText(lastName + firstName);
        member.setTag(object);
    }

    /**
     * Puts the uniform number in the slot's field and the lineup_id in its tag as an Integer;
     * optInt gives 0 when the id is missing. When the roster is registered, the save task sends
     * this tag as in_lineup_id.
     */
    private void setBackNum(int index, JSONObject object) {
        EditText backNum = vh.backNumList.get(index);
        int id = object.optInt("lineup_id");
        String uniformNumber = object.optString("lineup_uniform_number");
        backNum.setText(uniformNumber);
        backNum.setTag(id);
    }

    /*ダイアログを表示(競技者背番号の埋め込み)*/
    private void openDialog(final String param) {
        // Keypad dialog for typing a uniform number into 1-based slot param. Digit keys append to
        // numinput, clear empties it, and close dismisses without changing the slot. OK validates
        // the number against the on-court lineup and earlier choices before writing it into the
        // slot's field.
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_demo);
        final EditText edinput = dialog.findViewById(R.id.numinput);
        dialog.show();

        dialog.findViewById(R.id.num1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());

                // Appending happens only while the text has two characters or fewer, so at most
                // three digits can be entered: "12" becomes "123", but a further key on "123" is
                // ignored. Every digit key below uses the same cap.
                if (edinput.getText().length() <= 2) {
                    edinput.setText(str + "1");
                }
            }
        });
        dialog.findViewById(R.id.num2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());

                if (edinput.getText().length() <= 2) {
                    edinput.setText(str + "2");
                }
            }
        });
        dialog.findViewById(R.id.num3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());

                if (edinput.getText().length() <= 2) {
                    edinput.setText(str + "3");
                }
            }
        });
        dialog.findViewById(R.id.num4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());

                if (edinput.getText().length() <= 2) {
                    edinput.setText(str + "4");
                }
            }
        });
        dialog.findViewById(R.id.num5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());

                if (edinput.getText().length() <= 2) {
                    edinput.setText(str + "5");
                }
            }
        });
        dialog.findViewById(R.id.num6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());

                if (edinput.getText().length() <= 2) {
                    edinput.setText(str + "6");
                }
            }
        });
        dialog.findViewById(R.id.num7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());

                if (edinput.getText().length() <= 2) {
                    edinput.setText(str + "7");
                }
            }
        });
        dialog.findViewById(R.id.num8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());

                if (edinput.getText().length() <= 2) {
                    edinput.setText(str + "8");
                }
            }
        });
        dialog.findViewById(R.id.num9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());

                if (edinput.getText().length() <= 2) {
                    edinput.setText(str + "9");
                }
            }
        });
        dialog.findViewById(R.id.num0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());

                if (edinput.getText().length() <= 2) {
                    edinput.setText(str + "0");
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
                dialog.dismiss();
            }
        });

    /*OK押したらダイアログ消す動き*/
        dialog.findViewById(R.id.modal_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty entry the alert is shown and the dialog stays open so another
                // number can be typed.
                if (TextUtils.isEmpty(edinput.getText())) {
                    DialogHelper.alert(TabTwoActivity.this, R.string.msg_no_back_number)
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    String check = String.valueOf(edinput.getText());
                    // The keypad only produces digits and is capped at three, so the value always
                    // fits an Integer; leading zeros are dropped, for example "07" becomes 7.
                    Integer check_num = Integer.valueOf(check);

                    // Overwrites any earlier number stored for this slot.
                    list_backNum.put(Integer.valueOf(param), check_num);

                    Integer count = Collections.frequency(
                            Collections.singleton(list_backNum), check_num);

                    if (count > 1) {
                        DialogHelper.alert(TabTwoActivity.this, R.string.msg_back_number_identical)
                                .setPositiveButton("OK", null).show();

                        edinput.setText("");
                    } else {

                        check = String.valueOf(edinput.getText());

                        // Compares against the on-court lineup and against numbers already
                        // recorded in backArray_check. It runs before this slot's own entry is
                        // recorded, so an earlier choice for the same slot is part of the
                        // comparison.
                        if (checkOverlap(check)){
                            AlertDialog.Builder builder = new AlertDialog.Builder(TabTwoActivity.this);
                            builder.setMessage(R.string.msg_back_number_identical)
                                    .setPositiveButton("OK",null).show();

                            edinput.setText("");
                        } else {
                            if (!check.equals("")) {
                                check_num = Integer.valueOf(check);
                                Map<String, Object> person_check = new HashMap<String, Object>();
                                person_check.put("lineup_uniform_number", check);
                                // Recording the slot here is what later lets the save task send
                                // its request.
                                backArray_check.put(Integer.valueOf(param), person_check);

                                for (Map.Entry<Integer, Object> entry : backArray.entrySet()) {
                                    Map<Integer, Object> changeMember = (Map<Integer, Object>) entry.getValue();

                                    if (!changeMember.get("lineup_uniform_number").equals(String.valueOf(check_num))) {
                                        Map<String, Object> person = new HashMap<String, Object>();
                                        person.put("lineup_uniform_number", String.valueOf(check_num));
                                        TextView member = vh.memberList.get(Integer.valueOf(param));

                                        member.setTag("");
                                        backArray.put(Integer.valueOf(param), person);
                                } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(TabTwoActivity.this);
                                        builder.setMessage(R.string.msg_back_number_identical)
                                                .setPositiveButton("OK", null).show();
                                        edinput.setText("");
                                        return;
                                    }
                                }
                            }

                            Integer uni_num = Integer.valueOf(-1);

                            if (String.valueOf(edinput.getText()).equals("")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(TabTwoActivity.this);
                                builder.setMessage(R.string.msg_no_back_number)
                                        .setPositiveButton("OK", null).show();
                            } else {
                                // Round-tripping through Integer drops leading zeros, so "007" is
                                // written to the slot as "7".
                                uni_num = Integer.valueOf(String.valueOf(edinput.getText()));

                                // param is compared by reference; the slot buttons in onCreate
                                // pass the literals "1" to "5", which are the same interned String
                                // instances as these literals.
                                if (param == "1") {
                                    EditText et_mem1 = findViewById(R.id.back_num1);
                                    if (!TextUtils.isEmpty(edinput.getText())) {
                                        et_mem1.setText(String.valueOf(uni_num));
                                    }
                                    // The dialog closes only here, after the slot's field is
                                    // updated. Every rejection path above clears the input and
                                    // leaves the dialog open.
                                    dialog.dismiss();
                                } else if (param == "2") {
                                    EditText et_mem2 = findViewById(R.id.back_num2);
                                    if (!TextUtils.isEmpty(edinput.getText())) {
                                        et_mem2.setText(String.valueOf(uni_num));
                                    }
                                    dialog.dismiss();
                                } else if (param == "3") {
                                    EditText et_mem3 = findViewById(R.id.back_num3);
                                    if (!TextUtils.isEmpty(edinput.getText())) {
                                        et_mem3.setText(String.valueOf(uni_num));
                                    }
                                    dialog.dismiss();
                                } else if (param == "4") {
                                    EditText et_mem4 = findViewById(R.id.back_num4);
                                    if (!TextUtils.isEmpty(edinput.getText())) {
                                        et_mem4.setText(String.valueOf(uni_num));
                                    }
                                    dialog.dismiss();
                                } else if (param == "5") {
                                    EditText et_mem5 = findViewById(R.id.back_num5);
                                    if (!TextUtils.isEmpty(edinput.getText())) {
                                        et_mem5.setText(String.valueOf(uni_num));
                                    }
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Returns true when the typed number is already taken. The number is first normalised through
     * Integer, so "07" is compared as "7" against each on-court uniform_number string. The
     * backArray_check comparison uses the raw text. Entries without the key are logged and
     * skipped.
     */
    private Boolean checkOverlap(String check_num) {
        Integer check = Integer.valueOf(check_num);

        List<String> result = new ArrayList<>();

        for (int i=0; i<curtMembers.length(); i++) {
            try {
                String uni_num = curtMembers.getJSONObject(i).getString("lineup_uniform_number");
                result.add(uni_num);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Example: with on-court numbers "4", "7" and "15", typing "7" or "07" returns true here,
        // while "8" moves on to the backArray_check comparison.
        if (result.contains(String.valueOf(check))) {
                return true;
        }

        // Values come from both the keypad path and the roster pick list, and each holds a
        // "lineup_uniform_number" string.
        for(Map.Entry<Integer, Object> entry : backArray_check.entrySet()) {

            Map<Integer, Object> after_check = (Map<Integer, Object>) entry.getValue();

            if (after_check.get("lineup_uniform_number").equals(String.valueOf(check_num))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the opposing roster off the UI thread, then on the UI thread opens the pick list for
     * 0-based slot index. A null response or a JSON error sets the result to false, and then no
     * dialog appears.
     */
    private void loadSubstituteMember(final int index) {
        new AsyncTask<Void, Void, Boolean>() {

            private JSONArray subMembers;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result;
                Integer opposition = 1;
                Context context = getApplicationContext();
                String jsonStr = HttpHelper.getScoreMember(context, opposition, game_id);
                if (jsonStr == null) {
                    result = false;
                } else try {
                    subMembers = new JSONObject(jsonStr).getJSONArray("lineups");
                    Log.d(TAG, "lineups=" + subMembers.toString());
                    // Each roster entry is prepared for the list adapter. A combined lineup_name
                    // (last name plus first name, no separator) is added. lineup_uniform_number is
                    // removed when missing or not numeric, because optInt returns -1 then.
                    // Example: a number of "12" stays, while an absent or empty number is dropped.
                    for (int i=0; i<subMembers.length(); i++) {
                        JSONObject object = subMembers.optJSONObject(i);
                        String lastName = object.optString("lineup_last_name");
                        String firstName = object.optString("lineup_first_name");
                        object.put("lineup_name", lastName + firstName);
                        int number = object.optInt("lineup_uniform_number", -1);
                        if (number == -1) object.remove("lineup_uniform_number");
                    }
                    result = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On failure nothing is shown and the slot stays unchanged.
                if (result) {
                    openDialog(index, subMembers);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Lists roster entries by name and number; choosing one fills slot index with that player. The
     * adapter reads the keys "lineup_name" and "lineup_uniform_number" that loadSubstituteMember
     * prepared.
     */
    private void openDialog(final int index, final JSONArray array) {
        final Dialog dialog = new Dialog(TabTwoActivity.this);
        dialog.setContentView(R.layout.dialog_sublist);

        int resource = R.layout.dialog_sublist_item;
        String[] from = {"lineup_name", "lineup_uniform_number"};
        int[] to = {R.id.lineup_name, R.id.lineup_uniform_number};
        SimpleAdapter adapter = new SimpleAdapter(TabTwoActivity.this,
                JsonHelper.toMapList(array), resource, from, to);

        ListView lv = dialog.findViewById(android.R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's position is used directly as an index into the same array the
                // adapter was built from.
                JSONObject object = array.optJSONObject(position);
                TextView member = vh.memberList.get(index);
                String lastName = object.optString("lineup_last_name");
                String firstName = object.optString("lineup_first_name");
                member.setText(lastName + firstName);
                // setBackNum also stores the chosen player's lineup_id as the field's tag, used as
                // in_lineup_id on save. setMember is not called, so the name view keeps its
                // original JSONObject tag and out_lineup_id still refers to the player shown when
                // the screen opened.
                setBackNum(index, object);
                // Stored under index + 1 so roster picks share the 1-based keys of the keypad
                // path, letting checkOverlap see them and letting the save task send.
                backArray_check.put(index + 1, Collections.singletonMap("lineup_uniform_number", object.optString("lineup_uniform_number")));
                dialog.dismiss();
            }
        });
        lv.setAdapter(adapter);

        View close = dialog.findViewById(R.id.modal_close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Holds the five name views and the five number fields in slot order; both lists are filled in
     * onCreate before any listener can run.
     */
    private class ViewHolder {
        private List<TextView> memberList = new ArrayList<>();
        private List<EditText> backNumList = new ArrayList<>();
    }

    /**
     * Returns true when two fields hold the same number. Only fields matching one to nine digits
     * count, which keeps parseInt within int range; empty or non-numeric fields are ignored.
     * Example: "4" and "04" both parse to 4 and count as a duplicate.
     */
    @NonNull
    private Boolean isOverlapPlayers() {
        Set<Integer> checkNumberHash = new HashSet<>();
        // 入力した背番号に重複があった場合はtrueを返す
        for (int index=0; index < vh.backNumList.size(); index++) {
            EditText backNum = vh.backNumList.get(index);
            if (backNum.getText().toString().matches("\\d{1,9}")) {
                if (checkNumberHash.contains(Integer.parseInt(backNum.getText().toString()))) {
                    return true;
                } else {
                    checkNumberHash.add(Integer.parseInt(backNum.getText().toString()));
                }
            }
        }
        return false;
    }

    /*交代メンバーを送信して保存*/
    @SuppressLint("StaticFieldLeak")
    private void loadContactsTabSave() {

        // Builds the substitution list from the views in onPreExecute on the UI thread, sends it
        // in doInBackground, and in onPostExecute closes the screen or shows a network error
        // toast. The save button, disabled before this starts, is enabled again in either case.
        new AsyncTask<Void, Void, Boolean>() {

            private List<Map<String, Object>> lineups;
            private Map<Integer, Object> numbers;

            protected void onPreExecute() {
                super.onPreExecute();

                lineups = new ArrayList<>();
                numbers = new HashMap<>();

                // One map per slot with 1-based position. For the out side, out_lineup_id comes
                // from the name view's JSONObject tag when one exists. For the in side, the
                // field's Integer tag is sent when registered, and the typed text otherwise.
                for (int index=0; index<vh.backNumList.size(); index++) {
                    EditText backNum = vh.backNumList.get(index);
                    String number = backNum.getText().toString();
                    // String.valueOf turns a missing tag into the text "null", so a slot never
                    // filled by setBackNum sends that string as in_lineup_id.
                    String id = String.valueOf(backNum.getTag());

                    Map<String, Object> map = new HashMap<>();
                    map.put("position", index + 1);

                    TextView member = vh.memberList.get(index);
                    // The cast expects the JSONObject set by setMember; a slot whose name view has
                    // no tag gets no out_lineup_id.
                    JSONObject object = (JSONObject) member.getTag();
                    if (object != null) {
                        map.put("out_lineup_id", object.optInt("lineup_id"));
                    }

                    if (registered) map.put("in_lineup_id", id);
                    else map.put("in_lineup_uniform_number", number);

                    // Non-numeric or empty field text is keyed as -1 through the local parseInt.
                    numbers.put(parseInt(number, -1), id);

                    // Only slots whose typed number is exactly "-" are left out. When registered,
                    // in_lineup_uniform_number is never set, so all five slots are sent.
                    if (!"-".equals(map.get("in_lineup_uniform_number"))) {
                        lineups.add(map);
                    }
                }

            }

            protected Boolean doInBackground(Void... arg0) {

                Boolean result = true;

                Integer opposition = 1;
                Context context = getApplicationContext();

                // The request is sent only when backArray_check holds at least one entry: the
                // keypad dialog's OK path and a pick from the registered list fill it. Otherwise
                // result stays true and the screen closes without any request.
                if (!backArray_check.isEmpty()) {
                    String jsonStr;
                    // A registered roster updates its entries with a PUT; otherwise the entries
                    // are created with a POST. Any non-null response counts as success.
                    if (registered)
                        jsonStr = HttpHelper.putScoreMember(context, opposition, game_id, lineups);
                    else
                        jsonStr = HttpHelper.postScoreMember(context, opposition, game_id, lineups);
                    if (jsonStr != null) result = true;
                    else result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean bResult) {
                super.onPostExecute(bResult);
                // On failure the activity stays open, the toast is shown and the save button can
                // be pressed again.
                if (bResult) {
                    // finish() only requests closing, so the view lookup that follows still works
                    // on this activity.
                    finish();
                    final Button btn_tab_save = findViewById(R.id.tab_save_btn);
                    btn_tab_save.setEnabled(true);
                } else {
                    final Button btn_tab_save = findViewById(R.id.tab_save_btn);
                    btn_tab_save.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
                }
            }

            // Returns defaultValue for any parse failure: "" and "-" give -1, while "23" gives 23.
            private int parseInt(String text, int defaultValue) {
                int result = defaultValue;
                try {
                    result = Integer.parseInt(text);
                } catch (Exception e) {
                    return result;
                }
                return result;
            }

        }.execute();
    }
}
