/*
 * Inflates print_bill and looks up its progress and failure panels, the message and printer texts,
 * and the skip and retry buttons once, in the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.swiggy.telvenor.R;

/**
 * View binding of layout/print_bill.xml.
 */
public final class PrintBillBinding implements ViewBinding {
  @NonNull
  private final View rootView;
  @NonNull
  public final android.widget.LinearLayout progressLayout;
  @NonNull
  public final android.widget.LinearLayout failureLayout;
  @NonNull
  public final android.widget.TextView messageText;
  @NonNull
  public final android.widget.TextView printerText;
  @NonNull
  public final android.widget.Button skipButton;
  @NonNull
  public final android.widget.Button retryButton;

  private PrintBillBinding(@NonNull View rootView) {
    this.rootView = rootView;
    // progressLayout and failureLayout are separate views, so a caller can show or hide each one
    // on its own.
    this.progressLayout = rootView.findViewById(R.id.progress_layout);
    this.failureLayout = rootView.findViewById(R.id.failure_layout);
    this.messageText = rootView.findViewById(R.id.message_text);
    this.printerText = rootView.findViewById(R.id.printer_text);
    this.skipButton = rootView.findViewById(R.id.skip_button);
    this.retryButton = rootView.findViewById(R.id.retry_button);
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrintBillBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrintBillBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, then added to the parent only when attachToParent is true, which requires
    // a non-null parent. A given parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.print_bill, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new PrintBillBinding(root);
  }
}
