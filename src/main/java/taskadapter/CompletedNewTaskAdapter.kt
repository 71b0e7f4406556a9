package taskadapter

import adapter.FeedAdapter

/**
 * The adapter of CompletedTaskViewNew (completed tasks of the newer task type); its rows are the
 * completed list rows of FeedAdapter. Written from its caller.
 */
class CompletedNewTaskAdapter : FeedAdapter()
