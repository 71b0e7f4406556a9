/*
 * Holds the single CertificateView of the certificate activity's layout as a final field, filled
 * once by a concrete subclass constructor; nothing else is bound here.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.lms.views.certificates.CertificateView;

/**
 * Base binding of layout/activity_certificate_view.xml (ActivityCertificateViewBinding): the certificate view.
 */
public abstract class CertificateBinding extends ViewDataBinding {
  public final CertificateView certificateView;

  protected CertificateBinding(Object bindingComponent, View root, int localFieldCount,
      CertificateView certificateView) {
    super(bindingComponent, root, localFieldCount);
    this.certificateView = certificateView;
  }
}
