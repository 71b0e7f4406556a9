/*
 * Describes a stored audio file: its bucket, content type, file name, length, size, transcript and
 * url. getUrl passes the stored url through MediaUrlResolver on every read, while equals and
 * hashCode work on the raw stored fields. equals and hashCode use the same seven fields, so equal
 * items share a hash.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import com.renrirel.knownuggetssdk.utils.MediaUrlResolver;

import java.io.Serializable;

public class AudioItem implements Serializable {

    public String bucket = "";
    public String contentType = "";
    public String filename = "";
    public double length = 0;
    public double size = 0;
    public String transcript = "";
    public String url = "";

    public AudioItem(){

    }

    public AudioItem(String bucket, String contentType, String filename, double length, double size, String transcript, String url) {
        this.bucket = bucket;
        this.contentType = contentType;
        this.filename = filename;
        this.length = length;
        this.size = size;
        this.transcript = transcript;
        this.url = url;
    }


    public String getBucket() {
        return bucket;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFilename() {
        return filename;
    }

    public double getLength() {
        return length;
    }

    public double getSize() {
        return size;
    }

    public String getTranscript() {
        return transcript;
    }

    public String getUrl() {
        // The stored url is left as it is, so equals and hashCode do not change on a read.
        return MediaUrlResolver.INSTANCE.rewriteUrl(url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so an instance of a subclass can equal an AudioItem when all the fields
        // match.
        if (!(o instanceof AudioItem)) return false;

        AudioItem audioItem = (AudioItem) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // how doubleToLongBits hashes these fields below.
        if (Double.compare(audioItem.length, length) != 0) return false;
        if (Double.compare(audioItem.size, size) != 0) return false;
        if (bucket != null ? !bucket.equals(audioItem.bucket) : audioItem.bucket != null)
            return false;
        // contentType and url are compared without a null check, so equals and hashCode need both
        // to be non-null; a null in either makes them throw NullPointerException.
        if (!contentType.equals(audioItem.contentType)) return false;
        if (filename != null ? !filename.equals(audioItem.filename) : audioItem.filename != null)
            return false;
        if (transcript != null ? !transcript.equals(audioItem.transcript) : audioItem.transcript != null)
            return false;
        return url.equals(audioItem.url);
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = bucket != null ? bucket.hashCode() : 0;
        result = 31 * result + contentType.hashCode();
        result = 31 * result + (filename != null ? filename.hashCode() : 0);
        temp = Double.doubleToLongBits(length);
        // Folds the 64-bit pattern into 32 bits with an XOR of its high and low halves. For
        // example, a length of 0.0 has the bit pattern 0 and adds nothing beyond the multiply by
        // 31.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(size);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (transcript != null ? transcript.hashCode() : 0);
        result = 31 * result + url.hashCode();
        return result;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

    /**
     * Stores the raw value; the rewrite happens only when getUrl is called.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
