/*
 * Reports progress for one file by url: download progress, extract progress and a failure flag.
 * Defaults are 0, 0, an empty url and not failed. The two-argument constructor sets only download
 * progress and url. No range is enforced on either progress value.
 */
package com.renrirel.knownuggetssdk.bus.events;

public class ScormFileDownloadEvent {
       int progress = 0, extractProgress = 0;
       String url = "";
       boolean isFailed = false;

       public ScormFileDownloadEvent() {
       }

       public ScormFileDownloadEvent(int progress, String url) {
              this.progress = progress;
              this.url = url;
       }

       public int getExtractProgress() {
              return extractProgress;
       }

       public int getProgress() {
              return progress;
       }

       public String getUrl() {
              return url;
       }

       public boolean isFailed() {
              return isFailed;
       }

       public void setExtractProgress(int extractProgress) {
              this.extractProgress = extractProgress;
       }

       public void setFailed(boolean failed) {
              isFailed = failed;
       }

       public void setProgress(int progress) {
              this.progress = progress;
       }

       public void setUrl(String url) {
              this.url = url;
       }
}
