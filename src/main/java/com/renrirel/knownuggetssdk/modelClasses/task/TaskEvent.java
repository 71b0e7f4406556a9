/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.renrirel.knownuggetssdk.modelClasses.task;

public class TaskEvent {
}
