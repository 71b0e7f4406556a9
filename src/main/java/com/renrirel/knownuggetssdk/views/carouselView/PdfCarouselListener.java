/*
 * Receives PDF page clicks by URL and the PDF index that comes into view.
 */
package com.renrirel.knownuggetssdk.views.carouselView;

public interface PdfCarouselListener {
    void onPdfClicked(String url);

    void onPdfLoaded(int position);
}
