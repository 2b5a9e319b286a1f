/*
 * Shows a list of candidate cashier addresses built entirely in code, each row labelled with one
 * IP and the shared port, plus rescan, manual-input and cancel actions. Choosing a row, rescan or
 * manual first dismisses the dialog and then calls the matching Listener method, while cancel only
 * cancels the dialog. onCreate builds the view tree, wires explicit D-pad focus links between rows
 * and action buttons, and remembers the first row. onStart then sizes the window and moves focus
 * to that row.
 */
package com.talvatia.pay.saas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvatia.pay.saas.R;

import java.util.ArrayList;
import java.util.List;

/** 让用户从多个收银机 IP 中选择，或重新扫描、手动输入。 */
public final class CashierSelectionDialog extends Dialog {
  /**
   * Each callback runs right after dismiss(); onSelected receives the bare IP, without the port
   * shown in the row.
   */
  public interface Listener {
    void onSelected(String address);

    void onRescan();

    void onManualInput();
  }

  /**
   * Copy of the caller's list, so later changes to that list alter neither the rows nor the count
   * shown in the tip.
   */
  private final List<String> ips;
  private final int port;
  private final Listener listener;
  /**
   * Set in onCreate only when at least one row exists; onStart uses it for initial focus, and it
   * stays null for an empty list.
   */
  private View firstRow;

  public CashierSelectionDialog(Context context, List<String> ips, int port, Listener listener) {
    super(context);
    this.ips = new ArrayList<>(ips);
    this.port = port;
    this.listener = listener;
    // Outside touches are ignored, so the dialog closes only through a row, an action button or a
    // cancel such as the back key.
    setCanceledOnTouchOutside(false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before setContentView, which is called at the end of onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = new LinearLayout(getContext());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(20), dp(20), dp(20));
    root.setBackgroundResource(R.drawable.bg_card);
    TextView title = new TextView(getContext());
    title.setText(R.string.jhp_select_cashier);
    title.setTextSize(22);
    title.setTextColor(getContext().getColor(R.color.text_primary));
    title.setGravity(Gravity.CENTER);
    root.addView(title);
    TextView tip = new TextView(getContext());
    tip.setText(getContext().getString(R.string.jhp_cashier_candidates_tip, ips.size()));
    tip.setTextSize(16);
    tip.setTextColor(getContext().getColor(R.color.text_secondary));
    tip.setPadding(0, dp(12), 0, dp(12));
    root.addView(tip);
    ScrollView scroll = new ScrollView(getContext());
    // The ScrollView itself takes no focus and lets its rows take it first, so D-pad focus lands
    // on a row instead of the container.
    scroll.setFocusable(false);
    scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    LinearLayout rows = new LinearLayout(getContext());
    rows.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(rows);
    int maxListHeight = dp(240);
    // List height is the smallest of 240dp, 40% of the screen height, and 72dp per row (64dp row
    // plus 8dp margin). Example at density 2 on an 800px-tall screen: 480, 320 and, for 2 IPs,
    // 288px give 288; for 5 IPs, 720px is capped at 320 and the rest scrolls. An empty list gets
    // height 0.
    int screenCap = Math.round(getContext().getResources().getDisplayMetrics().heightPixels * 0.4f);
    int visibleHeightLimit = Math.min(maxListHeight, screenCap);
    int listHeight = Math.min(visibleHeightLimit, ips.size() * dp(72));
    root.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        listHeight));
    List<TextView> listRows = new ArrayList<>();
    for (String ip : ips) {
      TextView row = action(getContext().getString(R.string.jhp_cashier_address, ip, port));
      row.setTextSize(22);
      // Forced left-to-right so the address and port keep their order under right-to-left locales.
      row.setTextDirection(View.TEXT_DIRECTION_LTR);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          dp(64));
      params.bottomMargin = dp(8);
      rows.addView(row, params);
      row.setOnClickListener(v -> {
        dismiss();
        listener.onSelected(ip);
      });
      listRows.add(row);
    }
    LinearLayout actions = new LinearLayout(getContext());
    actions.setOrientation(LinearLayout.HORIZONTAL);
    TextView rescan = action(getContext().getString(R.string.jhp_cashier_rescan));
    TextView manual = action(getContext().getString(R.string.jhp_cashier_manual));
    TextView cancel = action(getContext().getString(R.string.cancel));
    TextView[] buttons = { rescan, manual, cancel };
    // Zero width with equal weights gives the three actions equal shares of the row; the clamped
    // indices make the first button's left target and the last button's right target themselves.
    for (int current = 0; current < buttons.length; current++) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          0,
          dp(64),
          1);
      if (current > 0) {
        params.leftMargin = dp(8);
      }
      actions.addView(buttons[current], params);
      buttons[current].setNextFocusLeftId(buttons[Math.max(0, current - 1)].getId());
      buttons[current].setNextFocusRightId(buttons[Math.min(buttons.length - 1, current + 1)].getId());
    }
    LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    actionsParams.topMargin = dp(12);
    root.addView(actions, actionsParams);
    rescan.setOnClickListener(v -> {
      dismiss();
      listener.onRescan();
    });
    manual.setOnClickListener(v -> {
      dismiss();
      listener.onManualInput();
    });
    cancel.setOnClickListener(v -> cancel());
    // Up from the first row stays on it, down from the last row goes to rescan, and left and right
    // point at the row itself so horizontal presses never leave the list.
    for (int current = 0; current < listRows.size(); current++) {
      listRows.get(current).setNextFocusUpId(listRows.get(Math.max(0, current - 1)).getId());
      listRows.get(current).setNextFocusDownId(current + 1 < listRows.size()
          ? listRows.get(current + 1).getId()
          : rescan.getId());
      listRows.get(current).setNextFocusLeftId(listRows.get(current).getId());
      listRows.get(current).setNextFocusRightId(listRows.get(current).getId());
    }
    // With no rows the buttons keep default vertical focus; otherwise up from any button returns
    // to the last row and down stays put.
    if (!listRows.isEmpty()) {
      firstRow = listRows.get(0);
      for (TextView button : buttons) {
        button.setNextFocusUpId(listRows.get(listRows.size() - 1).getId());
        button.setNextFocusDownId(button.getId());
      }
    }
    setContentView(root);
    if (getWindow() != null) {
      // A transparent window background lets the rounded bg_card of root show instead of the
      // default dialog frame.
      getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (getWindow() != null) {
      // Width is the smaller of 560dp and 90% of the screen width; at density 2 on a 1000px-wide
      // screen, 1120 versus 900 gives 900.
      int width = Math.min(dp(560), Math.round(getContext().getResources()
          .getDisplayMetrics().widthPixels * 0.9f));
      getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    if (firstRow != null) {
      firstRow.requestFocus();
    }
  }

  /**
   * Each action gets a generated ID because the focus links in onCreate refer to views by ID;
   * without one getId() returns NO_ID and those links would not resolve.
   */
  private TextView action(String text) {
    TextView action = new TextView(getContext());
    action.setId(View.generateViewId());
    action.setText(text);
    action.setTextSize(18);
    action.setGravity(Gravity.CENTER);
    action.setBackgroundResource(R.drawable.bg_cashier_selection);
    action.setTextColor(getContext().getColorStateList(R.color.cashier_selection_text));
    action.setFocusable(true);
    action.setFocusableInTouchMode(true);
    action.setClickable(true);
    return action;
  }

  /**
   * Rounds to the nearest pixel; at density 1.5, dp(20) is 30.
   */
  private int dp(int value) {
    return Math.round(value * getContext().getResources().getDisplayMetrics().density);
  }
}
