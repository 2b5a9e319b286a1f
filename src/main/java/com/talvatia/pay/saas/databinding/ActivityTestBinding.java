/*
 * Holds typed references to the views of the activity_test layout, so callers reach them through
 * fields instead of repeated lookups. Callers get an instance from inflate, which builds the
 * layout and hands its root to bind, or they call bind directly on a tree that is already
 * inflated. bind looks up each required view by its resource ID in a fixed order. It either passes
 * all of them to the private constructor or throws, naming the first ID it could not find. The
 * resulting object keeps the ScrollView root, which getRoot returns, and exposes each child view
 * as a final public field.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

/**
 * Implementing ViewBinding lets code that only knows that interface ask this binding for its root
 * view through getRoot.
 */
public final class ActivityTestBinding implements ViewBinding {
  /**
   * Top view of the layout; bind casts the view it was given to ScrollView, so the layout's root
   * must be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Like every public view field that follows, this is set once by the constructor and is non-null
   * whenever an instance exists, because bind throws before constructing if any lookup returns
   * null.
   */
  @NonNull
  public final ImageView backButton;

  /**
   * Declared as EditText, so the view bind finds under this ID must be an EditText; a view of
   * another class under the same ID fails with ClassCastException at the assignment in bind.
   */
  @NonNull
  public final EditText bluetoothAddressInput;

  @NonNull
  public final Button bluetoothPrintButton;

  @NonNull
  public final Button canPrintButton;

  @NonNull
  public final Button chineseButton;

  @NonNull
  public final Button decoMchntTempListButton;

  @NonNull
  public final Button decorationInfoButton;

  /**
   * bind sets no adapter, listener or content on this or any other view; it only collects
   * references for the holder of the binding to configure.
   */
  @NonNull
  public final Spinner decorationTemplateSpinner;

  @NonNull
  public final TextView deviceText;

  @NonNull
  public final Button englishButton;

  @NonNull
  public final Spinner environmentSpinner;

  @NonNull
  public final TextView environmentText;

  @NonNull
  public final TextView logText;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final Button mqttButton;

  @NonNull
  public final EditText networkAddressInput;

  @NonNull
  public final Button networkButton;

  @NonNull
  public final Button networkPrintButton;

  @NonNull
  public final Button openCashBoxButton;

  @NonNull
  public final Button pcmCallButton;

  @NonNull
  public final Spinner pcmCallLanguage;

  @NonNull
  public final EditText pcmCallNumber;

  @NonNull
  public final Button printQueueButton;

  @NonNull
  public final Button printTestButton;

  @NonNull
  public final Button saveBluetoothButton;

  @NonNull
  public final Button saveDecorationTemplateButton;

  @NonNull
  public final Button saveNetworkButton;

  @NonNull
  public final Button usbDeviceListButton;

  @NonNull
  public final Button usbPrintButton;

  @NonNull
  public final Button wsConnectButton;

  @NonNull
  public final Button wsScanButton;

  @NonNull
  public final Button wsStopButton;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * the parameter order follows the field order and the order of lookups in bind.
   */
  private ActivityTestBinding(@NonNull ScrollView rootView, @NonNull ImageView backButton,
      @NonNull EditText bluetoothAddressInput, @NonNull Button bluetoothPrintButton,
      @NonNull Button canPrintButton, @NonNull Button chineseButton,
      @NonNull Button decoMchntTempListButton, @NonNull Button decorationInfoButton,
      @NonNull Spinner decorationTemplateSpinner, @NonNull TextView deviceText,
      @NonNull Button englishButton, @NonNull Spinner environmentSpinner,
      @NonNull TextView environmentText, @NonNull TextView logText, @NonNull Button loginButton,
      @NonNull Button mqttButton, @NonNull EditText networkAddressInput,
      @NonNull Button networkButton, @NonNull Button networkPrintButton,
      @NonNull Button openCashBoxButton,
      @NonNull Button pcmCallButton, @NonNull Spinner pcmCallLanguage,
      @NonNull EditText pcmCallNumber, @NonNull Button printQueueButton,
      @NonNull Button printTestButton, @NonNull Button saveBluetoothButton,
      @NonNull Button saveDecorationTemplateButton, @NonNull Button saveNetworkButton,
      @NonNull Button usbDeviceListButton, @NonNull Button usbPrintButton,
      @NonNull Button wsConnectButton, @NonNull Button wsScanButton, @NonNull Button wsStopButton) {
    // Plain assignments only; no view is altered, styled or re-parented while the binding is
    // built.
    this.rootView = rootView;
    this.backButton = backButton;
    this.bluetoothAddressInput = bluetoothAddressInput;
    this.bluetoothPrintButton = bluetoothPrintButton;
    this.canPrintButton = canPrintButton;
    this.chineseButton = chineseButton;
    this.decoMchntTempListButton = decoMchntTempListButton;
    this.decorationInfoButton = decorationInfoButton;
    this.decorationTemplateSpinner = decorationTemplateSpinner;
    this.deviceText = deviceText;
    this.englishButton = englishButton;
    this.environmentSpinner = environmentSpinner;
    this.environmentText = environmentText;
    this.logText = logText;
    this.loginButton = loginButton;
    this.mqttButton = mqttButton;
    this.networkAddressInput = networkAddressInput;
    this.networkButton = networkButton;
    this.networkPrintButton = networkPrintButton;
    this.openCashBoxButton = openCashBoxButton;
    this.pcmCallButton = pcmCallButton;
    this.pcmCallLanguage = pcmCallLanguage;
    this.pcmCallNumber = pcmCallNumber;
    this.printQueueButton = printQueueButton;
    this.printTestButton = printTestButton;
    this.saveBluetoothButton = saveBluetoothButton;
    this.saveDecorationTemplateButton = saveDecorationTemplateButton;
    this.saveNetworkButton = saveNetworkButton;
    this.usbDeviceListButton = usbDeviceListButton;
    this.usbPrintButton = usbPrintButton;
    this.wsConnectButton = wsConnectButton;
    this.wsScanButton = wsScanButton;
    this.wsStopButton = wsStopButton;
  }

  /**
   * Returns the same ScrollView that bind received, which for inflate is the view the inflater
   * created.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With a null parent and attachToParent false, the layout is built standalone and the caller
   * decides where to place getRoot().
   */
  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent is used directly, so a non-null parent is a
   * precondition in that case.
   */
  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the returned View is the layout's own root; attaching
    // inside inflate would return the parent instead, which bind could not treat as the ScrollView
    // root. A non-null parent still supplies the root's layout parameters.
    View root = inflater.inflate(R.layout.activity_test, parent, false);
    // Attaching after inflation keeps root pointing at the ScrollView that is handed to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view by ID beneath rootView; on the first null it leaves the labeled
   * block with id still holding that view's ID and throws. Example: if wsScanButton is absent but
   * every earlier view exists, the exception message ends with the resource name of
   * R.id.wsScanButton.
   */
  @NonNull
  public static ActivityTestBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives a break and identifies the
    // missing view.
    int id;
    // Breaking out of this label skips the return below, so control reaches the throw only when
    // some lookup failed.
    missingId: {
      // id is assigned before each lookup, never after, so at any break it names the view that was
      // just searched for.
      id = R.id.backButton;
      // Yields null rather than throwing when no descendant carries this ID; the check below turns
      // that null into a break.
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bluetoothAddressInput;
      EditText bluetoothAddressInput = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothAddressInput == null) {
        break missingId;
      }

      id = R.id.bluetoothPrintButton;
      Button bluetoothPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothPrintButton == null) {
        break missingId;
      }

      id = R.id.canPrintButton;
      Button canPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (canPrintButton == null) {
        break missingId;
      }

      id = R.id.chineseButton;
      Button chineseButton = ViewBindings.findChildViewById(rootView, id);
      if (chineseButton == null) {
        break missingId;
      }

      id = R.id.decoMchntTempListButton;
      Button decoMchntTempListButton = ViewBindings.findChildViewById(rootView, id);
      if (decoMchntTempListButton == null) {
        break missingId;
      }

      id = R.id.decorationInfoButton;
      Button decorationInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (decorationInfoButton == null) {
        break missingId;
      }

      // The lookup is generic, so the Spinner cast happens at this assignment; a different view
      // type under this ID throws here instead of breaking.
      id = R.id.decorationTemplateSpinner;
      Spinner decorationTemplateSpinner = ViewBindings.findChildViewById(rootView, id);
      if (decorationTemplateSpinner == null) {
        break missingId;
      }

      id = R.id.deviceText;
      TextView deviceText = ViewBindings.findChildViewById(rootView, id);
      if (deviceText == null) {
        break missingId;
      }

      id = R.id.englishButton;
      Button englishButton = ViewBindings.findChildViewById(rootView, id);
      if (englishButton == null) {
        break missingId;
      }

      id = R.id.environmentSpinner;
      Spinner environmentSpinner = ViewBindings.findChildViewById(rootView, id);
      if (environmentSpinner == null) {
        break missingId;
      }

      id = R.id.environmentText;
      TextView environmentText = ViewBindings.findChildViewById(rootView, id);
      if (environmentText == null) {
        break missingId;
      }

      // Lookups follow the field order, so when several views are missing only the earliest one in
      // that order is reported.
      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.mqttButton;
      Button mqttButton = ViewBindings.findChildViewById(rootView, id);
      if (mqttButton == null) {
        break missingId;
      }

      id = R.id.networkAddressInput;
      EditText networkAddressInput = ViewBindings.findChildViewById(rootView, id);
      if (networkAddressInput == null) {
        break missingId;
      }

      id = R.id.networkButton;
      Button networkButton = ViewBindings.findChildViewById(rootView, id);
      if (networkButton == null) {
        break missingId;
      }

      id = R.id.networkPrintButton;
      Button networkPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (networkPrintButton == null) {
        break missingId;
      }

      id = R.id.openCashBoxButton;
      Button openCashBoxButton = ViewBindings.findChildViewById(rootView, id);
      if (openCashBoxButton == null) {
        break missingId;
      }

      id = R.id.pcmCallButton;
      Button pcmCallButton = ViewBindings.findChildViewById(rootView, id);
      if (pcmCallButton == null) {
        break missingId;
      }

      id = R.id.pcmCallLanguage;
      Spinner pcmCallLanguage = ViewBindings.findChildViewById(rootView, id);
      if (pcmCallLanguage == null) {
        break missingId;
      }

      id = R.id.pcmCallNumber;
      EditText pcmCallNumber = ViewBindings.findChildViewById(rootView, id);
      if (pcmCallNumber == null) {
        break missingId;
      }

      id = R.id.printQueueButton;
      Button printQueueButton = ViewBindings.findChildViewById(rootView, id);
      if (printQueueButton == null) {
        break missingId;
      }

      id = R.id.printTestButton;
      Button printTestButton = ViewBindings.findChildViewById(rootView, id);
      if (printTestButton == null) {
        break missingId;
      }

      id = R.id.saveBluetoothButton;
      Button saveBluetoothButton = ViewBindings.findChildViewById(rootView, id);
      if (saveBluetoothButton == null) {
        break missingId;
      }

      id = R.id.saveDecorationTemplateButton;
      Button saveDecorationTemplateButton = ViewBindings.findChildViewById(rootView, id);
      if (saveDecorationTemplateButton == null) {
        break missingId;
      }

      id = R.id.saveNetworkButton;
      Button saveNetworkButton = ViewBindings.findChildViewById(rootView, id);
      if (saveNetworkButton == null) {
        break missingId;
      }

      id = R.id.usbDeviceListButton;
      Button usbDeviceListButton = ViewBindings.findChildViewById(rootView, id);
      if (usbDeviceListButton == null) {
        break missingId;
      }

      id = R.id.usbPrintButton;
      Button usbPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (usbPrintButton == null) {
        break missingId;
      }

      id = R.id.wsConnectButton;
      Button wsConnectButton = ViewBindings.findChildViewById(rootView, id);
      if (wsConnectButton == null) {
        break missingId;
      }

      id = R.id.wsScanButton;
      Button wsScanButton = ViewBindings.findChildViewById(rootView, id);
      if (wsScanButton == null) {
        break missingId;
      }

      id = R.id.wsStopButton;
      Button wsStopButton = ViewBindings.findChildViewById(rootView, id);
      if (wsStopButton == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast requires rootView itself to be a
      // ScrollView, otherwise ClassCastException is thrown here rather than the missing-ID error.
      return new ActivityTestBinding((ScrollView) rootView, backButton, bluetoothAddressInput,
          bluetoothPrintButton, canPrintButton, chineseButton, decoMchntTempListButton,
          decorationInfoButton, decorationTemplateSpinner, deviceText, englishButton,
          environmentSpinner, environmentText, logText, loginButton, mqttButton,
          networkAddressInput, networkButton, networkPrintButton,
          openCashBoxButton, pcmCallButton, pcmCallLanguage, pcmCallNumber, printQueueButton,
          printTestButton, saveBluetoothButton, saveDecorationTemplateButton, saveNetworkButton,
          usbDeviceListButton, usbPrintButton, wsConnectButton, wsScanButton, wsStopButton);
    }
    // Converts the numeric ID into its full package:type/entry resource name, so the message shows
    // which layout entry is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers of both inflate and bind see this exception whenever the layout lacks an ID this
    // class requires.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
