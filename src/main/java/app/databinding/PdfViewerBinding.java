/*
 * Base for the PDF announcement binding, holding its views as final fields that a subclass
 * constructor supplies in one call. contentBinding is a nested binding for an included layout
 * rather than a view, so its own root and fields are reached through it.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.customViews.PdfRenderView;

/**
 * Base binding of layout/fragment_pdf_announcement.xml (FragmentPdfAnnouncementBinding): the PDF
 * view with its progress bar, the text row, the divider, the button and the included attributes.
 */
public abstract class PdfViewerBinding extends ViewDataBinding {
  public final Button pdfButton;
  public final ConstraintLayout rootLayout;
  public final View divider;
  /**
   * Typed as BaseItemBinding, so any subclass of it may fill this slot; only BaseItemBinding
   * members are visible without a cast.
   */
  public final BaseItemBinding contentBinding;
  public final ProgressBar progressBar;
  public final PdfRenderView pdfRenderView;
  public final RelativeLayout pdfLayout;
  public final TextView pdfText;

  /**
   * Stores every argument as given, with no null check.
   */
  protected PdfViewerBinding(Object bindingComponent, View root, int localFieldCount,
      Button pdfButton, ConstraintLayout rootLayout, View divider, BaseItemBinding contentBinding,
      ProgressBar progressBar, PdfRenderView pdfRenderView, RelativeLayout pdfLayout,
      TextView pdfText) {
    super(bindingComponent, root, localFieldCount);
    this.pdfButton = pdfButton;
    this.rootLayout = rootLayout;
    this.divider = divider;
    this.contentBinding = contentBinding;
    this.progressBar = progressBar;
    this.pdfRenderView = pdfRenderView;
    this.pdfLayout = pdfLayout;
    this.pdfText = pdfText;
  }
}
