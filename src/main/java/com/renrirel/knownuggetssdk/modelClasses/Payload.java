/*
 * Holds the parsed content of one item: lists of audio, video, images, YouTube items, questions,
 * nugget references, plain and complex tasks and commands, plus a sections map, file path, URL,
 * launch file and PDF attachment maps. getUrl and getLaunchFile pass their stored string through
 * MediaUrlResolver, write the result back into the field and turn an empty result into null.
 * equals and hashCode look only at the nine lists that the full constructor takes.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import com.renrirel.knownuggetssdk.utils.MediaUrlResolver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class Payload implements Serializable {

    /**
     * Every list field is public and starts null unless a constructor or setter fills it, so
     * callers must null-check before iterating.
     */
    public List<AudioItem> audio;
    public List<VideoItem> video;
    public List<ImageItem> images;
    public List<YoutubeItem> youtubeItems;
    public List<QuestionItem> questions;
    public List<NuggetItem> nuggetIds;
    public List<String> tasks;
    public List<TaskItem> complexTasks;
    public List<String> commands;

    /**
     * The full constructor never sets sections, filePath, url, launchFile or pdfAttachment, and
     * none of them takes part in equals or hashCode.
     */
    public HashMap<String, Object> sections;
    public String filePath;
    public String url, launchFile;
    public List<HashMap<String, Object>> pdfAttachment;

    /**
     * Package-private and, unlike the other fields, it starts as an empty map, so getPayloadMap
     * returns a usable map until setPayloadMap replaces it, possibly with null.
     */
    HashMap<String, Object> payloadMap = new HashMap<>();

    public Payload() {
    }

    /**
     * Stores the nine list references as given, without copying, so later changes the caller makes
     * to those lists are visible through this object.
     */
    public Payload(List<AudioItem> audio, List<VideoItem> video, List<ImageItem> images, List<YoutubeItem> youtubeItems, List<QuestionItem> questions, List<NuggetItem> nuggetIds, List<String> tasks, List<TaskItem> complexTasks, List<String> commands) {
        this.audio = audio;
        this.video = video;
        this.images = images;
        this.youtubeItems = youtubeItems;
        this.questions = questions;
        this.nuggetIds = nuggetIds;
        this.tasks = tasks;
        this.complexTasks = complexTasks;
        this.commands = commands;
    }

    public List<AudioItem> getAudio() {
        return audio;
    }

    public List<VideoItem> getVideo() {
        return video;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    public List<YoutubeItem> getYoutubeItems() {
        return youtubeItems;
    }

    public List<QuestionItem> getQuestions() {
        return questions;
    }

    public List<String> getTasks() {
        return tasks;
    }

    public List<NuggetItem> getNuggetIds() {
        return nuggetIds;
    }

    public void setAudio(List<AudioItem> audio) {
        this.audio = audio;
    }

    public void setVideo(List<VideoItem> video) {
        this.video = video;
    }

    public void setImages(List<ImageItem> images) {
        this.images = images;
    }

    public void setYoutubeItems(List<YoutubeItem> youtubeItems) {
        this.youtubeItems = youtubeItems;
    }

    public void setQuestions(List<QuestionItem> questions) {
        this.questions = questions;
    }

    public void setNuggetIds(List<NuggetItem> nuggetIds) {
        this.nuggetIds = nuggetIds;
    }

    public void setTasks(List<String> tasks) {
        this.tasks = tasks;
    }

    public List<TaskItem> getComplexTasks() {
        return complexTasks;
    }

    public void setComplexTasks(List<TaskItem> complexTasks) {
        this.complexTasks = complexTasks;
    }

    public List<String> getCommands() {
        return commands;
    }

    public HashMap<String, Object> getSections() {
        return sections;
    }

    public void setSections(HashMap<String, Object> sections) {
        this.sections = sections;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    /**
     * The rewritten value replaces the field, so each call feeds the already rewritten string back
     * into rewriteUrl. An empty result returns null, but the field still holds the empty string
     * afterwards.
     */
    public String getUrl() {
        url = MediaUrlResolver.INSTANCE.rewriteUrl(url);
        if (url.isEmpty()){
            return null;
        }
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Works like getUrl: launchFile is overwritten with the rewritten value on every call, and an
     * empty result is reported as null while the field keeps the empty string.
     */
    public String getLaunchFile() {
        launchFile = MediaUrlResolver.INSTANCE.rewriteUrl(launchFile);
        if (launchFile.isEmpty()) {
            return null;
        }
        return launchFile;
    }

    public void setLaunchFile(String launchFile) {
        this.launchFile = launchFile;
    }

    public HashMap<String, Object> getPayloadMap() {
        return payloadMap;
    }

    public void setPayloadMap(HashMap<String, Object> payloadMap) {
        this.payloadMap = payloadMap;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Compares the nine lists null-safely with List.equals, so lists match only with equal
     * elements in the same order. Two payloads that differ only in url, launchFile, sections,
     * filePath, pdfAttachment or payloadMap count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Payload payload = (Payload) o;

        if (audio != null ? !audio.equals(payload.audio) : payload.audio != null)
            return false;
        if (video != null ? !video.equals(payload.video) : payload.video != null)
            return false;
        if (images != null ? !images.equals(payload.images) : payload.images != null)
            return false;
        if (youtubeItems != null ? !youtubeItems.equals(payload.youtubeItems) : payload.youtubeItems != null)
            return false;
        if (questions != null ? !questions.equals(payload.questions) : payload.questions != null)
            return false;
        if (nuggetIds != null ? !nuggetIds.equals(payload.nuggetIds) : payload.nuggetIds != null)
            return false;
        if (tasks != null ? !tasks.equals(payload.tasks) : payload.tasks != null) return false;
        if (complexTasks != null ? !complexTasks.equals(payload.complexTasks) : payload.complexTasks != null)
            return false;
        return commands != null ? commands.equals(payload.commands) : payload.commands == null;

    }

    /**
     * Folds the same nine lists, in the same order as equals, with multiplier 31 and 0 for null.
     * For example, if only commands is set and its hash is 5, every earlier step stays 0 and the
     * result is 31*0+5 = 5.
     */
    @Override
    public int hashCode() {
        int result = audio != null ? audio.hashCode() : 0;
        result = 31 * result + (video != null ? video.hashCode() : 0);
        result = 31 * result + (images != null ? images.hashCode() : 0);
        result = 31 * result + (youtubeItems != null ? youtubeItems.hashCode() : 0);
        result = 31 * result + (questions != null ? questions.hashCode() : 0);
        result = 31 * result + (nuggetIds != null ? nuggetIds.hashCode() : 0);
        result = 31 * result + (tasks != null ? tasks.hashCode() : 0);
        result = 31 * result + (complexTasks != null ? complexTasks.hashCode() : 0);
        result = 31 * result + (commands != null ? commands.hashCode() : 0);
        return result;
    }

    public List<HashMap<String, Object>> getPdfAttachment() {
        return pdfAttachment;
    }

    public void setPdfAttachment(List<HashMap<String, Object>> pdfAttachment) {
        this.pdfAttachment = pdfAttachment;
    }
}
