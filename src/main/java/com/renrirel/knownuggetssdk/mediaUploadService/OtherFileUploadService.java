/*
 * Reuses the queued upload service unchanged under a separate class.
 */
package com.renrirel.knownuggetssdk.mediaUploadService;

public class OtherFileUploadService extends ContentUploadService {
}
