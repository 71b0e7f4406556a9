/*
 * Predicates that check whether model objects carry the fields the app requires. Each check
 * returns false at the first missing field. A string counts as missing when it is null or empty,
 * and a timestamp when it equals 0. Most validators return false for a null object, but
 * isValidFeedItemModel and hasClassificationType need a non-null item. The validators are
 * stateless and independent of each other.
 */
package com.renrirel.knownuggetssdk.utils;

import com.renrirel.knownuggetssdk.modelClasses.FeedItem;
import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import com.renrirel.knownuggetssdk.modelClasses.FeedItemNotification;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.MyCourses;

public abstract class EntityValidators {



    /**
     * Only a non-empty author is required; isValidFeedItemData and isValidFeedItemNotification
     * apply the same rule to their types.
     */
    public static boolean isValidFeedItem(FeedItem item){
        if(item==null)return false;
        if(item.getAuthor()==null)return false;
        if(item.getAuthor().isEmpty())return false;
        return true;
    }

    public static boolean isValidFeedItemData(FeedItemData item){
        if(item==null)return false;
        if(item.getAuthor()==null)return false;
        if(item.getAuthor().isEmpty())return false;
        return true;
    }

    public static boolean isValidFeedItemNotification(FeedItemNotification item){

        if(item==null)return false;

        if(item.getAuthor()==null)return false;

        if(item.getAuthor().isEmpty())return false;

        return true;

    }


    /**
     * Requires a non-empty key and name; a group with a key but a null name is rejected.
     */
    public static boolean isValidGroup(Group group) {
        if(group==null)return false;
        String key = group.getKey();
        if(key==null)return false;
        if(key.isEmpty())return false;
        String name = group.getName();
        if(name==null)return false;
        if(name.isEmpty())return false;
        return true;
    }


    /**
     * Requires a non-empty key, author, name, organization and type and a non-zero creation time,
     * checked in that order.
     */
    public static boolean isValidNugget(Nugget nugget){

        if(nugget==null)return false;
        String key = nugget.getKey();
        String author = nugget.getAuthor();
        long createdAt = nugget.getCreatedAt();
        String name = nugget.getName();
        String organization = nugget.getOrganization();
        String type = nugget.getType();

        if(key==null ||key.isEmpty())return false;
        if(author==null ||author.isEmpty())return false;
        if(createdAt==0)return false;
        if(name==null ||name.isEmpty())return false;
        if(organization==null ||organization.isEmpty())return false;
        if(type==null ||type.isEmpty())return false;

        return true;
    }


    /**
     * A user passes with a non-zero creation time and a non-empty organization and key.
     */
    public static boolean isValidUser(User user){

        if(user==null) return false;

        long createdAt = user.getCreatedAt();
        String email = user.getEmail();
        String phone = user.getPhone();
        String org = user.getOrganization();
        String key = user.getKey();

        if(createdAt==0) return false;
        if(org==null||org.isEmpty()) return false;
        if(key==null||key.isEmpty()) return false;


        return true;
    }


    /**
     * Requires a non-empty classification type, a non-zero creation time and a non-null author. An
     * empty author passes here, unlike in isValidFeedItem.
     */
    public static boolean isValidFeedItemModel(FeedItemModel item){

        if(item.getClassificationType() ==null||item.getClassificationType().isEmpty())return false;

        if(item.getCreatedAt()==0)return false;

        if(item.getAuthor() ==null)return false;

        return true;
    }




    /**
     * Requires a non-empty classification type and a non-zero creation time.
     */
    public static boolean isValidCourse(MyCourses course){

        if(course==null)return false;

        if(course.getClassificationType()==null)return false;

        if(course.getClassificationType().isEmpty())return false;


        if(course.getCreatedAt()==0)return false;


        return true;

    }


    /**
     * A nugget with at least one question, or with classification type "courses", "forms" or
     * "form" in any case, is complete without further checks. Otherwise it needs a non-empty
     * author, name, organization, type and classification type and a non-zero creation time. The
     * key is not required here, unlike in isValidNugget.
     */
    public static boolean isCompleteNugget(Nugget nugget){
        if(nugget==null)return false;

        String author = nugget.getAuthor();
        long createdAt = nugget.getCreatedAt();
        String name = nugget.getName();
        String organization = nugget.getOrganization();
        String type = nugget.getType();
        String id = nugget.getId();
        String classificationType = nugget.getClassificationType();

        if(classificationType!=null){
            // An exact "course" classification replaces the local type, so such a nugget passes
            // the type test even when its own type is empty.
            if(classificationType.equals("course")){
                type="course";
            }
        }

        // getQuestions() is dereferenced without a null check, so it must be non-null by this
        // point or the call throws.
        if(!nugget.getQuestions().isEmpty())return true;


        if("courses".equalsIgnoreCase(nugget.getClassificationType())){
            return true;
        }

        if("forms".equalsIgnoreCase(nugget.getClassificationType())||
                "form".equalsIgnoreCase(nugget.getClassificationType())){
            return true;
        }


        if(author==null ||author.isEmpty())return false;
        if(createdAt==0)return false;
        if(name==null ||name.isEmpty())return false;
        if(organization==null ||organization.isEmpty())return false;
        if(type==null ||type.isEmpty())return false;
        if(classificationType==null ||classificationType.isEmpty())return false;


        return true;
    }


    /**
     * Same test as the first check in isValidFeedItemModel; item must be non-null.
     */
    public static boolean hasClassificationType(FeedItemModel item){
        if(item.getClassificationType()==null)return false;
        return !item.getClassificationType().isEmpty();
    }





}
