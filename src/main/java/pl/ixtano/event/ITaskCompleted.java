/*
 * Callback that receives the outcome of a background task as one of four statuses.
 */
package pl.ixtano.event;

public interface ITaskCompleted {
    enum Status { SUCCESS, UPTODATE, ERROR, WRONG_PASSWORD }

    void onTaskCompleted(Status status);
}
