/*
 * Feeds a ListView with profile parameter rows of three kinds: an integer value, a protocol choice
 * and a pass/drop pair. It inflates a layout for each row and opens a dialog when a row is tapped.
 * Each item keeps its own row view, and every position is its own view type, so a row view is only
 * shown for the item that created it. The dialog handlers rely on this when they write the new
 * value back through item.getView(). Confirming a dialog updates the item in place, which is how
 * the owning screen later reads the edits, and a single enabled flag switches all rows at once.
 */
package com.tencent.qnet.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.qnet.R;

import java.util.List;

public class NetEditAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list is used directly rather than copied, so edits made here are visible to the
     * code that supplied it.
     */
    private List<NetEditBaseItem> items;
    /**
     * Applied to every row, both for clicks through isEnabled and for each view through
     * setEnabledAll.
     */
    private boolean m_enabled = true;

    public NetEditAdapter(Context context, List<NetEditBaseItem> items) {
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * One type per position keeps ListView from recycling one row's view into another position.
     * With 5 rows there are 5 types, and each row only ever gets back its own view.
     */
    public int getViewTypeCount() {
        return getCount();
    }

    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Every position reports the same flag, so the whole list is either enabled or not.
     */
    public boolean isEnabled(int position) {
        return m_enabled;
    }

    /**
     * Does not refresh existing rows; the new flag reaches a row the next time getView builds or
     * returns it.
     */
    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    /**
     * Uses, in order of preference, the passed recycled view, the item's cached view, or a newly
     * inflated view for the item's kind. The result is stored back into the item.
     */
    public View getView(int pos, View view, ViewGroup parent) {
        NetEditBaseItem item = (NetEditBaseItem) getItem(pos);

        if (view == null) {
            // 先查看存储的view是否为空，如果不为空，则直接使用缓存view，不需要重新生成了
            if (item.getView() != null) {
                // The current enabled state is applied to the cached view as well.
                view = item.getView();
                setEnabledAll(view, m_enabled);
                return view;
            }

            // Kind checks run in this order, so an item that matches more than one kind is built
            // as the first match.
            if (item.isTypeEdit()) {
                view = createEditView(parent, item);
            } else if (item.isTypeProtocol()) {
                view = createProtocolView(parent, item);
            } else if (item.isTypeConDrop()) {
                view = createConDropView(parent, item);
            }
        }
        // Applied again on every call so that a reused view follows the current flag.
        setEnabledAll(view, m_enabled);
        // Caching here lets the dialogs' OK handlers find this row through item.getView() and
        // update its value text.
        item.setView(view);

        return view;
    }

    /**
     * Builds a row for a pass/drop pair; tapping it opens a dialog with one field for each number.
     */
    @NonNull
    private View createConDropView(ViewGroup parent, NetEditBaseItem item) {
        View view;
        final NetEditConDropItem con_item = (NetEditConDropItem)item;
        view = LayoutInflater.from(context).inflate(R.layout.layout_net_con_drop_item, parent, false);
        TextView nameView = (TextView) view.findViewById(R.id.edit_name);
        nameView.setText(item.getName());
        TextView tv_value = (TextView) view.findViewById(R.id.editTextValue);
        tv_value.setText(con_item.toString());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Assumes the row is a direct child of the ListView, so that getPositionForView
                // can map it back to its item.
                ListView listView = (ListView) v.getParent();
                NetEditAdapter adapter = (NetEditAdapter)listView.getAdapter();
                int position = listView.getPositionForView(v);
                // The item is looked up through its position at click time instead of using
                // con_item.
                final NetEditConDropItem item = (NetEditConDropItem)adapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(item.getName())
                        .setView(R.layout.layout_dialog_condrop);
                builder.setPositiveButton(v.getResources().getString(R.string.dialog_btn_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog dlg = (AlertDialog)dialog;
                                EditText passV = (EditText)dlg.findViewById(R.id.edit_pass);
                                EditText dropV = (EditText)dlg.findViewById(R.id.edit_drop);
                                // Empty or non-numeric text ends the parse there, so that field
                                // and any after it keep their current values.
                                int pass = item.getPass();
                                int drop = item.getDrop();
                                try {
                                    // For example, pass text 30 with empty drop text sets pass to
                                    // 30 and keeps the old drop.
                                    pass = Integer.parseInt(passV.getText().toString());
                                    drop = Integer.parseInt(dropV.getText().toString());
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                                // The item is updated first and the row text is then taken from
                                // item.toString, so the row shows the stored value.
                                item.setItemValue(pass, drop);
                                TextView textView = (TextView)item.getView().findViewById(R.id.editTextValue);
                                textView.setText(item.toString());
                            }
                        });
                // Cancel has no listener, so the item is left unchanged.
                builder.setNegativeButton(v.getResources().getString(R.string.dialog_btn_cancel), null);
                AlertDialog dialog = builder.create();
                // The current values are captured before showing, so the fields open pre-filled
                // with them.
                final int pass = item.getPass();
                final int drop = item.getDrop();
                // The dialog's fields only exist once it is shown, so they are filled in the show
                // listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog dlg = (AlertDialog)dialog;
                        EditText passV = (EditText)dlg.findViewById(R.id.edit_pass);
                        EditText dropV = (EditText)dlg.findViewById(R.id.edit_drop);
                        passV.setText(String.format("%d", pass));
                        dropV.setText(String.format("%d", drop));
                        InputMethodManager inputMgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMgr != null) {
                            // toggleSoftInput flips the keyboard state, which brings the keyboard
                            // up for typing when it is hidden.
                            inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                        // Selecting the whole text lets typing replace the old number.
                        passV.selectAll();
                    }
                });
                dialog.show();
            }
        });
        return view;
    }

    /**
     * Builds a single-integer row whose label comes from a string resource named after the item's
     * key.
     */
    @NonNull
    private View createEditView(ViewGroup parent, NetEditBaseItem item) {
        View view;
        final NetEditTextItem text_item = (NetEditTextItem)item;
        view = LayoutInflater.from(context).inflate(R.layout.layout_net_edit_item, parent, false);
        TextView nameView = (TextView) view.findViewById(R.id.edit_name);
        // Looked up once here and reused as the dialog title.
        final String title = getStringResourceByName(context, text_item.getName());
        nameView.setText(title);
        TextView tv_value = (TextView) view.findViewById(R.id.editTextValue);
        tv_value.setText(text_item.toString());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ListView listView = (ListView) v.getParent();
                NetEditAdapter adapter = (NetEditAdapter)listView.getAdapter();
                int position = listView.getPositionForView(v);
                final NetEditTextItem item = (NetEditTextItem)adapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(title)
                        .setView(R.layout.layout_dialog_edit);
                builder.setPositiveButton(v.getResources().getString(R.string.dialog_btn_OK),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog dlg = (AlertDialog)dialog;
                        EditText editTextV = (EditText)dlg.findViewById(R.id.editValue);
                        // Unlike the pass/drop dialog, a failed parse stores 0: empty text or
                        // "12a" makes the value 0, not the old one.
                        int value = 0;
                        try {
                            value = Integer.parseInt(editTextV.getText().toString());
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        item.setItemValue(value);
                        TextView textView = (TextView)item.getView().findViewById(R.id.editTextValue);
                        textView.setText(item.toString());
                    }
                });
                builder.setNegativeButton(v.getResources().getString(R.string.dialog_btn_cancel), null);
                AlertDialog dialog = builder.create();
                final int iValue = item.getValue();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog dlg = (AlertDialog)dialog;
                        EditText editTextV = (EditText)dlg.findViewById(R.id.editValue);
                        // Pre-fills the field with the value captured when the row was tapped,
                        // written as a plain decimal number.
                        editTextV.setText(String.format("%d", iValue));
                        InputMethodManager inputMgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMgr != null) {
                            inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                        editTextV.selectAll();
                    }
                });
                dialog.show();
            }
        });
        return view;
    }

    /**
     * Builds a protocol row whose dialog offers one radio button per entry of the arr_protocols
     * string array.
     */
    @NonNull
    private View createProtocolView(ViewGroup parent, NetEditBaseItem item) {
        View view;
        final NetEditProtocolItem protocol_item = (NetEditProtocolItem)item;
        view = LayoutInflater.from(context).inflate(R.layout.layout_net_protocol_item, parent, false);

        TextView nameView = (TextView) view.findViewById(R.id.edit_name);
        nameView.setText(item.getName());
        TextView tv_value = (TextView) view.findViewById(R.id.editTextValue);
        tv_value.setText(protocol_item.toString());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ListView listView = (ListView) v.getParent();
                NetEditAdapter adapter = (NetEditAdapter)listView.getAdapter();
                int position = listView.getPositionForView(v);
                final NetEditProtocolItem item = (NetEditProtocolItem)adapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(item.getName())
                        .setView(R.layout.layout_dialog_protocol);
                builder.setPositiveButton(v.getResources().getString(R.string.dialog_btn_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog dlg = (AlertDialog)dialog;
                                RadioGroup radioGroup = (RadioGroup)dlg.findViewById(R.id.radiogroup_protocol);
                                int checkedId = radioGroup.getCheckedRadioButtonId();
                                // getCheckedRadioButtonId gives -1 when nothing is checked; the
                                // value then stays as it was.
                                RadioButton rdo = (RadioButton)dlg.findViewById(checkedId);
                                if (rdo == null)
                                    return;
                                // The stored value is the button's visible text, which is one of
                                // the arr_protocols entries.
                                String str = rdo.getText().toString();
                                item.setItemValue(str);
                                TextView textView = (TextView)item.getView().findViewById(R.id.editTextValue);
                                textView.setText(item.toString());
                            }
                        });
                builder.setNegativeButton(v.getResources().getString(R.string.dialog_btn_cancel), null);
                AlertDialog dialog = builder.create();
                // The current protocol text decides which radio button starts checked.
                final String value = item.getValue();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog dlg = (AlertDialog)dialog;
                        RadioGroup radioGroup = (RadioGroup)dlg.findViewById(R.id.radiogroup_protocol);
                        // The radio buttons are made here, not in the layout, so the choices
                        // follow the string array. An entry exactly equal to the current value,
                        // compared case-sensitively, starts checked; if none matches, nothing is
                        // checked.
                        String[] arr_protocols = dlg.getContext().getResources().getStringArray(R.array.arr_protocols);
                        for (int i = 0; i < arr_protocols.length; i++) {
                            RadioButton rdo = new RadioButton(dlg.getContext());
                            rdo.setText(arr_protocols[i]);
                            if (arr_protocols[i].equals(value)) {
                                rdo.setChecked(true);
                            }
                            radioGroup.addView(rdo);
                        }
                    }
                });
                dialog.show();
            }
        });
        return view;
    }


    /**
     * Maps key K to the string resource net_title_K. getIdentifier returns 0 when no such resource
     * exists, and the raw key is then shown instead.
     */
    private String getStringResourceByName(Context context, String name) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(
                String.format("net_title_%s", name),
                "string", packageName);
        if (resId != 0) {
            return context.getString(resId);
        } else {
            return name;
        }
    }

    /**
     * Recursively sets both enabled and focusable on the view and every descendant.
     */
    private static void setEnabledAll(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setFocusable(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledAll(vg.getChildAt(i), enabled);
            }
        }
    }
}
