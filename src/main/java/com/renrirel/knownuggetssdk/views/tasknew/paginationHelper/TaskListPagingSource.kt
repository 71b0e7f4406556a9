/*
 * Declares an empty class that has no members or behavior.
 */
package com.renrirel.knownuggetssdk.views.tasknew.paginationHelper

class TaskListPagingSource
