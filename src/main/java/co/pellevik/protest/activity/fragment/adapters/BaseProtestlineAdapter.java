/*
 * Backs a ListView with a list of BLPObject rows that an inner manager pages in from a query in
 * the background. The adapter's getCount and getItem read the manager's list directly, and its
 * load methods only forward to loadObjects with a flag for newer rows (beginning) or older rows
 * (ending). The manager keeps one busy flag, so a second load while one runs fails at once. A
 * caller can instead ask for a full reload once the running load ends, which empties the list and
 * loads newer rows from scratch. Results are merged by object id, because offsets shift when new
 * rows appear. The objectsManager field stays null until a subclass assigns one, and its query
 * factory must be set before any load.
 */
package co.pellevik.protest.activity.fragment.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.protest.Callback;
import co.pellevik.protest.CustomLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for protestline ListView. Provides local storage for objects and presenting modes.
 * Extend this class and use {@link ObjectsManager} to be able to load objects from BLP datasource.
 */
public abstract class BaseProtestlineAdapter extends BaseAdapter {
    private static final String LOGTAG = "BaseProtestlineAdapter";

    protected Context context;

    /**
     * Use it for loading objects from DB to local storage.
     */
    protected ObjectsManager objectsManager;

    /**
     * Callback used by setFiltering. This field keeps it referenced, so the weak reference the
     * manager holds to it lasts as long as the adapter. On success it refreshes the list. On
     * ERROR_LO_IS_LOADING it registers itself as the pending reload, so the filtered load runs
     * after the current one ends and the list has been emptied.
     */
    protected Callback setFilteringLoadObjectsCallback = new Callback() {
        @Override
        public void onSuccess() {
            CustomLog.debug(LOGTAG, ".setFiltering().loadObjects()", "> success: loading objects completed");
            notifyDataSetChanged();
        }

        @Override
        public void onFailure(int errorCode) {
            // Only logs the cause, and codes other than the four listed are not logged at all.
            switch (errorCode) {
                case ObjectsManager.ERROR_LO_LAST_LOADED:
                    CustomLog.error(LOGTAG, ".setFiltering().loadObjects()", "> failure: loading objects failed - last object from db is already loaded");
                    break;
                case ObjectsManager.ERROR_LO_IS_LOADING:
                    CustomLog.error(LOGTAG, ".setFiltering().loadObjects()", "> failure: loading objects failed - there is an ongoing loading");
                    break;
                case ObjectsManager.ERROR_LO_NO_QUERY:
                    CustomLog.error(LOGTAG, ".setFiltering().loadObjects()", "> failure: loading objects failed - no db query was created");
                    break;
                case ObjectsManager.ERROR_LO_BAD_EXECUTE:
                    CustomLog.error(LOGTAG, ".setFiltering().loadObjects()", "> failure: loading objects failed - db query execution failed (" + String.valueOf(errorCode) + ")");
            }
            // Only the busy case is retried; the other failures leave the list as it is.
            if (errorCode == ObjectsManager.ERROR_LO_IS_LOADING) {
                CustomLog.error(LOGTAG, ".setFiltering().loadObjects()", "> retry, when ongoing loading is finished");
                // The manager keeps one pending reload, so a later call with another callback
                // replaces this one.
                objectsManager.setShouldReloadWhenLoadingFinished(setFilteringLoadObjectsCallback);
            }
        }
    };

    public BaseProtestlineAdapter(Context context) {
        // No manager is created here. Until a subclass assigns one, every load only logs an error
        // and getCount reports 0.
        this.context = context;
    }

    /**
     * Loads more objects to the beginning of objects list (new objects)
     */
    public void loadMoreToBeginning(Callback callback) {
        CustomLog.debug(LOGTAG, ".loadMoreToBeginning()");

        if (objectsManager != null) {
            // true asks for rows newer than the current head. The manager holds the callback only
            // weakly, so the caller must keep its own reference until the load ends, or the
            // callback may never be called.
            objectsManager.loadObjects(true, callback);
        } else {
            CustomLog.error(LOGTAG, ".loadMoreToBeginning()", "> objects manager has not been created");
        }
    }

    /**
     * Loads more objects to the end of objects list (old objects)
     */
    public void loadMoreToEnding(Callback callback) {
        CustomLog.debug(LOGTAG, ".loadMoreToEnding()");

        if (objectsManager != null) {
            // false pages older rows after the held ones, and fails at once with
            // ERROR_LO_LAST_LOADED after a short page has been seen.
            objectsManager.loadObjects(false, callback);
        } else {
            CustomLog.error(LOGTAG, ".loadMoreToBeginning()", "> objects manager has not been created");
        }
    }

    /**
     * Clears all objects, sets new query type and loads first package of objects.
     *
     * @param type used in objectsManager.setTypeOfQuery()
     */
    public void setFiltering(int type) {
        CustomLog.debug(LOGTAG, ".setFiltering()");
        if (objectsManager != null) {
            // The type is set before loading, because only a change of type clears the data.
            // Re-selecting the same type keeps the list, and the load then fetches only objects
            // not older than the current first one. The list is told at once, so it does not show
            // or scroll to rows that a change of type has dropped.
            objectsManager.setTypeOfQuery(type);
            notifyDataSetChanged();
            objectsManager.loadObjects(true, setFilteringLoadObjectsCallback);
        } else {
            CustomLog.error(LOGTAG, ".setFiltering()", "> objects manager has not been created");
        }
    }

    @Override
    public int getCount() {
        // With no manager the list reports no rows, so the ListView shows nothing instead of
        // failing.
        int count = 0;
        if (objectsManager != null) {
            count = objectsManager.getData().size();
        } else {
            CustomLog.error(LOGTAG, ".getCount()", "> objects manager has not been created");
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object item = null;
        if (objectsManager != null) {
            // Positions at or past the end give null rather than an exception: for example,
            // position 20 on a 20-row list.
            if (position < getCount()) {
                item = objectsManager.getData().get(position);
            }
        } else {
            CustomLog.error(LOGTAG, ".getItem()", "> objects manager has not been created");
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position, so after rows are added at the beginning the same object gets a
        // new id.
        return position;
    }

    protected final Context getContext() {
        return context;
    }

    /**
     * Builds a fresh query for the given type on each load, and loadObjects then sets its skip,
     * limit or createdAt bound. Returning null makes the load fail with ERROR_LO_NO_QUERY.
     */
    protected interface QueryFactory {
        BLPQuery createQuery(int queryType);
    }

    /**
     * Owns the shared row list and the paging state. Each load reads and changes objects,
     * loadedLast and loadingObjects, and the adapter sees the same list through getData.
     */
    protected static class ObjectsManager {

        private static final String LOGTAG = "ObjectsManager";

        /**
         * Codes passed to Callback.onFailure by loadObjects. With ERROR_LO_BAD_EXECUTE, the
         * query's own code is added under the "error" param.
         */
        protected static final int ERROR_LO_LAST_LOADED = 1;
        protected static final int ERROR_LO_IS_LOADING = 2;
        protected static final int ERROR_LO_NO_QUERY = 3;
        protected static final int ERROR_LO_BAD_EXECUTE = 4;

        protected ArrayList<BLPObject> objects;

        protected int pagesLoaded;
        /**
         * Limit of each older-rows query and also the threshold for loadedLast: a page shorter
         * than this marks the end.
         */
        protected int pageSize;
        /**
         * Set when an older-rows page comes back short or null. A full older page, a type change
         * or a pending reload resets it, and newer-rows loads leave it unchanged.
         */
        protected boolean loadedLast;
        /**
         * Guards against overlapping loads. It is set before the query is built and cleared in
         * each background result before any pending reload runs.
         */
        protected boolean loadingObjects;
        protected boolean shouldReloadWhenLoadingFinished;
        protected QueryFactory queryFactory;
        /**
         * Held weakly, so the stored reload callback does not keep its owner alive. If the
         * callback is collected, the reload still runs without one.
         */
        protected WeakReference<Callback> reloadingWhenLoadingFinishedCallbackRef;
        /**
         * Starts at 0, so setTypeOfQuery(0) on a new manager clears nothing, and the list is empty
         * at that point anyway.
         */
        protected int typeOfQuery;

        public ObjectsManager() {
            CustomLog.debug(LOGTAG, ".ObjectsManager()", "> created new");

            objects = new ArrayList<BLPObject>();

            pagesLoaded = 0;
            pageSize = 20;

            loadedLast = false;
            loadingObjects = false;
            shouldReloadWhenLoadingFinished = false;
        }

        /**
         * Returns the live list, not a copy: the adapter reads it, and every merge changes it in
         * place.
         */
        public ArrayList<BLPObject> getData() {
            return objects;
        }

        public void setPageSize(int pageSize) {
            CustomLog.debug(LOGTAG, ".setPageSize()");
            this.pageSize = pageSize;
        }

        public int getPageSize() {
            CustomLog.debug(LOGTAG, ".getPageSize()");
            return pageSize;
        }

        public boolean hasLoadedLast() {
            CustomLog.debug(LOGTAG, ".hasLoadedLast()");
            return loadedLast;
        }

        public boolean isLoadingObjects() {
            CustomLog.debug(LOGTAG, ".isLoadingObjects()");
            return loadingObjects;
        }

        /**
         * Only marks the reload, which runs when the current load reports back. If no load is
         * running, nothing happens until the next load ends.
         */
        public void setShouldReloadWhenLoadingFinished(Callback reloadingCallback) {
            shouldReloadWhenLoadingFinished = true;
            reloadingWhenLoadingFinishedCallbackRef = new WeakReference<Callback>(reloadingCallback);
        }

        public void setQueryFactory(QueryFactory queryFactory) {
            CustomLog.debug(LOGTAG, ".setQueryFactory()");
            this.queryFactory = queryFactory;
        }

        public void setTypeOfQuery(int typeOfQuery) {
            CustomLog.debug(LOGTAG, ".setTypeOfQuery()");
            // Only a real change empties the list and resets loadedLast. The caller must then
            // notify the list, as setFiltering does.
            if (this.typeOfQuery != typeOfQuery) {
                this.typeOfQuery = typeOfQuery;
                // clear data
                objects.clear();
                loadedLast = false;
            }
        }

        public void loadObjects(boolean beginning, Callback callback) {
            CustomLog.debug(LOGTAG, ".loadObjects()");

            // The callback is invoked only if something else still references it when the result
            // arrives.
            final WeakReference<Callback> callbackRef = new WeakReference<Callback>(callback);
            // Newer-rows loads skip this check, because loadedLast only tells that no older rows
            // are left.
            if (beginning == false && hasLoadedLast()) {
                CustomLog.debug(LOGTAG, ".loadObjects()", "> last object has already been loaded");

                if (callbackRef != null) {
                    Callback callbackFromRef = callbackRef.get();
                    if (callbackFromRef != null)
                        callbackFromRef.onFailure(ERROR_LO_LAST_LOADED);
                }
                return;
            }

            if (isLoadingObjects()) {
                CustomLog.debug(LOGTAG, ".loadObjects()", "> objects are being loaded");
                if (callbackRef != null) {
                    Callback callbackFromRef = callbackRef.get();
                    if (callbackFromRef != null)
                        callbackFromRef.onFailure(ERROR_LO_IS_LOADING);
                }
                return;
            }

            // All requirements have been met to load objects:
            loadingObjects = true;

            // Get query.
            BLPQuery protestPublicQuery = queryFactory.createQuery(typeOfQuery);
            if (protestPublicQuery == null) {
                CustomLog.error(LOGTAG, ".loadObjects()", "> Loading objects canceled: no query created.");

                // No background work was started, so the flag is reset before returning; otherwise
                // every later load would be refused as busy.
                loadingObjects = false;

                if (callbackRef != null) {
                    Callback callbackFromRef = callbackRef.get();
                    if (callbackFromRef != null)
                        callbackFromRef.onFailure(ERROR_LO_NO_QUERY);
                }
                return;
            }

            if (beginning) {
                // Newer rows start at offset 0. When rows are held, the createdAt bound keeps only
                // rows at or after the held head. Because the bound is inclusive, the head itself
                // normally comes back, which lets addObjectsToBeginning find the overlap.
                protestPublicQuery.setSkip(0);
                if (objects.size() > 0) {
                    protestPublicQuery.whereGreaterThanOrEqualTo("createdAt", objects.get(0).getCreatedAt());
                }

                protestPublicQuery.getListInBackground(new BLPCallback() {
                    @Override
                    public void onSuccess() {
                        CustomLog.debug(LOGTAG, ".loadObjects()", "> objects loaded");
                        List<BLPObject> newObjects = (List<BLPObject>) getParam("result");

                        addObjectsToBeginning(newObjects);

                        // Cleared before the pending reload, so the nested loadObjects call passes
                        // the busy check instead of failing with ERROR_LO_IS_LOADING.
                        loadingObjects = false;

                        // Activate pending reloading:
                        if (shouldReloadWhenLoadingFinished) {
                            // The list is emptied and loaded again from scratch before the callback
                            // below runs, so the callback's notification covers the emptied list. If
                            // the stored callback has been collected, the reload still runs with a
                            // null callback.
                            shouldReloadWhenLoadingFinished = false;
                            objects.clear();
                            loadedLast = false;
                            if (reloadingWhenLoadingFinishedCallbackRef != null) {
                                Callback reloadingWhenLoadingFinishedCallback = reloadingWhenLoadingFinishedCallbackRef.get();

                                loadObjects(true, reloadingWhenLoadingFinishedCallback);
                            }
                        }

                        // Notify callback:
                        if (callbackRef != null) {
                            Callback callbackFromRef = callbackRef.get();
                            if (callbackFromRef != null)
                                callbackFromRef.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        CustomLog.error(LOGTAG, ".loadObjects()", "Loading objects failed: " + String.valueOf(errorCode));

                        loadingObjects = false;

                        // Notify callback:
                        if (callbackRef != null) {
                            // Unlike the success path, the caller hears of the failure before the
                            // pending reload empties the list.
                            Callback callbackFromRef = callbackRef.get();
                            if (callbackFromRef != null) {
                                callbackFromRef.addParam("error", errorCode);
                                callbackFromRef.onFailure(ERROR_LO_BAD_EXECUTE);
                            }
                        }

                        // Activate pending reloading:
                        if (shouldReloadWhenLoadingFinished) {
                            shouldReloadWhenLoadingFinished = false;
                            objects.clear();
                            loadedLast = false;
                            if (reloadingWhenLoadingFinishedCallbackRef != null) {
                                Callback reloadingWhenLoadingFinishedCallback = reloadingWhenLoadingFinishedCallbackRef.get();

                                loadObjects(true, reloadingWhenLoadingFinishedCallback);
                            }
                        }
                    }
                });
            } else {
                // Set query for next package of objects.
                protestPublicQuery.setSkip(objects.size());
                // Worked example: with 40 rows held and pageSize 20, the query skips 40 and asks
                // for 20. Rows added at the top since the last page shift this offset, so a page
                // can repeat rows already held.
                protestPublicQuery.setLimit(pageSize);

                // Execute:
                protestPublicQuery.getListInBackground(new BLPCallback() {
                    @Override
                    public void onSuccess() {
                        CustomLog.debug(LOGTAG, ".loadObjects()", "> objects loaded");
                        List<BLPObject> newObjects = (List<BLPObject>) getParam("result");

                        // Last loaded:
                        if (newObjects != null && newObjects.size() >= pageSize) {
                            // A full page means more may follow. With pageSize 20, a result of 20
                            // rows keeps older loading open, while 13 rows or a null result marks
                            // the end.
                            loadedLast = false; // it is false by default
                        } else {
                            loadedLast = true;
                        }

                        // Append new objects:
                        addObjectsToEnding(newObjects);

                        // As in the newer-rows path, cleared before a pending reload so its nested
                        // call is accepted.
                        loadingObjects = false;

                        // Activate pending reloading (before the callback, as above):
                        if (shouldReloadWhenLoadingFinished) {
                            shouldReloadWhenLoadingFinished = false;
                            objects.clear();
                            loadedLast = false;
                            if (reloadingWhenLoadingFinishedCallbackRef != null) {
                                Callback reloadingWhenLoadingFinishedCallback = reloadingWhenLoadingFinishedCallbackRef.get();

                                loadObjects(true, reloadingWhenLoadingFinishedCallback);
                            }
                        }

                        // Notify callback:
                        if (callbackRef != null) {
                            Callback callbackFromRef = callbackRef.get();
                            if (callbackFromRef != null)
                                callbackFromRef.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        CustomLog.error(LOGTAG, ".loadObjects()", "Loading objects failed: " + String.valueOf(errorCode));

                        loadingObjects = false;

                        // Notify callback:
                        if (callbackRef != null) {
                            Callback callbackFromRef = callbackRef.get();
                            if (callbackFromRef != null) {
                                callbackFromRef.addParam("error", errorCode);
                                callbackFromRef.onFailure(ERROR_LO_BAD_EXECUTE);
                            }
                        }

                        // Activate pending reloading:
                        if (shouldReloadWhenLoadingFinished) {
                            shouldReloadWhenLoadingFinished = false;
                            objects.clear();
                            loadedLast = false;
                            if (reloadingWhenLoadingFinishedCallbackRef != null) {
                                Callback reloadingWhenLoadingFinishedCallback = reloadingWhenLoadingFinishedCallbackRef.get();

                                loadObjects(true, reloadingWhenLoadingFinishedCallback);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Appends an older page and drops its leading rows that the held list already ends with.
         * Returns false only for a null or empty page. The page list passed in is shortened in
         * place.
         */
        protected final boolean addObjectsToEnding(List<BLPObject> objectsToAdd) {
            CustomLog.debug(LOGTAG, ".addObjectsToEnding()");
            if (objectsToAdd == null) {
                CustomLog.debug(LOGTAG, ".addObjectsToEnding()", "> no objects to add");
                return false;
            }

            if (objectsToAdd.size() == 0) {
                CustomLog.debug(LOGTAG, ".addObjectsToEnding()", "> no objects to add");
                return false;
            }

            if (objects.size() == 0) {
                CustomLog.debug(LOGTAG, ".addObjectsToEnding()", "> add all objects");

                objects.addAll(objectsToAdd);
                return true;
            }

            // Find and remove duplicates:
            CustomLog.debug(LOGTAG, ".addObjectsToEnding()", "> add all objects removing duplicates");

            // Only the page's first id is looked up. The search runs from the end of the held
            // list, where an overlap with an older page would be, and later page rows are not
            // checked one by one.
            String firstOfNewObjectId = objectsToAdd.get(0).getObjectId();
            int duplicatesAt = -1;
            for (int i = objects.size() - 1; i >= 0; i--) {
                if (TextUtils.equals(objects.get(i).getObjectId(), firstOfNewObjectId)) {
                    duplicatesAt = i;
                    break;
                }
            }

            // There are duplicates:
            if (duplicatesAt != -1) {
                // Everything from the match to the end is treated as already held. With 20 objects
                // and a match at index 18, toSkip is 2, and the first two new objects are dropped.
                // When more rows than a page were added on top, the whole page is already held.
                int toSkip = Math.min(objects.size() - duplicatesAt, objectsToAdd.size());
                for (int i = 0; i < toSkip; i++) {
                    objectsToAdd.remove(0);
                }
                objects.addAll(objectsToAdd);
                return true;
            }

            // There are no duplicates:
            objects.addAll(objectsToAdd);
            return true;
        }

        /**
         * Puts a newer-rows result in front of the held list. Held rows in front of the matched
         * head are replaced by the result's copies rather than merged, so the top of the list is
         * rebuilt from the result.
         */
        protected final boolean addObjectsToBeginning(List<BLPObject> objectsToAdd) {
            CustomLog.debug(LOGTAG, ".addObjectsToBeginning()");
            if (objectsToAdd == null) {
                CustomLog.debug(LOGTAG, ".addObjectsToBeginning()", "> no objects to add");
                return false;
            }

            if (objectsToAdd.size() == 0) {
                CustomLog.debug(LOGTAG, ".addObjectsToBeginning()", "> no objects to add");
                return false;
            }

            if (objects.size() == 0) {
                CustomLog.debug(LOGTAG, ".addObjectsToBeginning()", "> add all objects");

                // With nothing held, the result becomes the list in its own order.
                objects.addAll(objectsToAdd);
                return true;
            }

            // Find and remove duplicates:
            CustomLog.debug(LOGTAG, ".addObjectsToBeginning()", "> add all objects removing duplicates");

            // Searches the new list from its end for the held head, since rows created at or after
            // the head come back together with it.
            String firstOfCurrentObjectId = objects.get(0).getObjectId();
            int duplicatesAt = -1;
            for (int i = objectsToAdd.size() - 1; i >= 0; i--) {
                if (TextUtils.equals(objectsToAdd.get(i).getObjectId(), firstOfCurrentObjectId)) {
                    duplicatesAt = i;
                    break;
                }
            }

            if (duplicatesAt != -1) {

                // The new list from the match onward is treated as the same objects as the current
                // head. With 5 new objects and a match at index 3, toSkip is 2, so the first 2
                // held objects are removed and all 5 new objects take their place. A list ordered
                // by observes can get back more objects after its head than it holds.
                int toSkip = Math.min(objectsToAdd.size() - duplicatesAt, objects.size());
                for (int i = 0; i < toSkip; i++) {
                    // Removing index 0 each time drops the first toSkip held rows, and the shift
                    // after each removal brings the next one to the front.
                    objects.remove(0);
                }
                objects.addAll(0, objectsToAdd);
                return true;
            }
            // Without a match, every new row is put in front and no held row is removed.
            objects.addAll(0, objectsToAdd);
            return true;
        }
    }
}
