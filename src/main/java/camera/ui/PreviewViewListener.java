/*
 * Implements PreviewViewAdapter.Listener and exposes the given PreviewView in a public final
 * field.
 */
package camera.ui;

import androidx.camera.view.PreviewView;

import preview.PreviewViewAdapter;

public final class PreviewViewListener implements PreviewViewAdapter.Listener {
    public final PreviewView previewView;

    public PreviewViewListener(PreviewView previewView) {
        this.previewView = previewView;
    }
}
