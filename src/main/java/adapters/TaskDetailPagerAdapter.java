/*
 * Builds the task detail pages on demand from data pushed in through setters. instantiateItem
 * reads the fields when a page is created, so the setters must run before the pager asks for
 * pages, and later changes reach only pages created afterwards. The page count and titles come
 * from titles alone, and every position after 0 gets the same second-page choice.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.TaskImage;
import com.renrirel.knownuggetssdk.modelClasses.TaskObject;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.task.TaskImagesGridView;
import com.renrirel.knownuggetssdk.views.task.TaskRemarksListView;
import com.renrirel.knownuggetssdk.views.task.TaskStatusListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the task detail screen (TaskDetailView): page 0 lists the remarks; page 1 shows the
 * statuses of the people a shared task list ("tasklist_shared") went to, or else the progress
 * images of the task.
 */
public class TaskDetailPagerAdapter extends PagerAdapter {

    /**
     * Starts empty, so the pager shows no pages until setTitles runs.
     */
    private List<String> titles = new ArrayList<>();
    private Nugget nugget;
    private User user;
    private TaskObject taskObject;
    private ArrayList<HistoryRemark> remarks;
    private ArrayList<TaskImage> progressImages;

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    public void setNugget(Nugget nugget) {
        this.nugget = nugget;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setTaskObject(TaskObject taskObject) {
        this.taskObject = taskObject;
    }

    public void setRemarks(ArrayList<HistoryRemark> remarks) {
        this.remarks = remarks;
    }

    public void setProgressImages(ArrayList<TaskImage> progressImages) {
        this.progressImages = progressImages;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page;
        // Position 0 is always the remarks list, whatever the nugget's type.
        if (position == 0) {
            TaskRemarksListView remarksView = new TaskRemarksListView(container.getContext());
            remarksView.setData(nugget, user);
            remarksView.setRemarksList(remarks);
            page = remarksView;
        } else if (nugget != null && "tasklist_shared".equals(nugget.getType())) {
            TaskStatusListView statusView = new TaskStatusListView(container.getContext());
            statusView.setData(nugget);
            page = statusView;
        } else {
            TaskImagesGridView imagesView = new TaskImagesGridView(container.getContext());
            imagesView.setNugget(nugget);
            imagesView.setTaskObject(taskObject);
            imagesView.setImagesList(progressImages);
            page = imagesView;
        }
        // The pager expects instantiateItem to add the page itself, and the returned key is the
        // view, which isViewFromObject compares by identity.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the page view, so the cast is valid and the same view that was added
        // is removed.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity holds because instantiateItem returns each page view as its own key.
        return view == object;
    }
}
