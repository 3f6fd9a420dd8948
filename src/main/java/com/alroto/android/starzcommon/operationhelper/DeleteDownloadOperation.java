/*
 * Deletes one or more downloads. It first queries the server about the affected content, then
 * removes the deferred local items and reports once the download manager confirms they are gone.
 * createRequest registers deleteListener and then enqueues the request. onResult gathers the
 * deferred items into downloads, refreshes the manager's list and runs their deletion.
 * deleteListener waits until every gathered item is reported removed, then unregisters and sets
 * specialAction for a single item or success for a list. The downloads list serves as the lock
 * shared by both callbacks.
 */
package com.alroto.android.starzcommon.operationhelper;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.account.CatalogContent;
import app.account.DownloadItem;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.download.BaseDownloadManager;
import user.DownloadFeasibilityRequest;

public class DeleteDownloadOperation extends OperationViewModel
{
  @Override
  public Object createRequest()
  {
    //add listener
    BaseDownloadManager.instance.addListener(deleteListener, null);
    DeleteDownloadParam param = (DeleteDownloadParam) this.param;
    // Queries the server for every content id collected from the param.
    DownloadFeasibilityRequest r = new DownloadFeasibilityRequest(AppUtils.appContext, listener, DownloadFeasibilityRequest.DownloadKey.forContents(param.itemIds));
    RequestManager.instance.enqueue(null, r);
    return r;
  }

  /**
   * Starts a download of primaryId, casting owner to Fragment, so owner must be a Fragment; the
   * download's state is published under the key "DeleteThenDownload", and the method always
   * returns true.
   */
  @Override
  public boolean canApply(androidx.lifecycle.LifecycleOwner owner)
  {
    //Note: proceed download after deleting
    BaseDownloadManager.instance.startDownload(
        ((DeleteDownloadParam) this.param).primaryId,
        (Fragment) owner,
        OperationViewModel.getStateLiveData(owner, OperationPlayback.class, "DeleteThenDownload"));
    return true;
  }

  @Override
  public void onCleared()
  {
    super.onCleared();
    BaseDownloadManager.instance.removeListener(deleteListener);
  }

  public ResponseListener<List<DownloadItem>> listener = new ResponseListener<List<DownloadItem>>()
  {
    @Override
    public boolean accept(boolean fromNow)
    {
      return true;
    }

    @Override
    public void onError(VolleyError error, BaseApiRequest.RequestParams params)
    {
      Objects.toString(params);
      // Removes deleteListener and clears request before the error is published.
      unregisterDeleteListener();
      state.setState(error, state.errorPrompt);
    }

    @Override
    public void onResult(List<DownloadItem> result, boolean fromNow, BaseApiRequest.RequestParams params)
    {
      Objects.toString(params);
      Objects.toString(result);
      synchronized (downloads)
      {
        // Only items flagged deferDownload stay pending; a param holding A (deferred) and B (not
        // deferred) leaves downloads = [A].
        downloads.clear();
        DeleteDownloadParam param = (DeleteDownloadParam) DeleteDownloadOperation.this.param;
        if (param.downloads != null)
        {
          for (DownloadItem d : param.downloads)
            if (d != null && d.deferDownload)
              downloads.add(d);
        }
      }
      BaseDownloadManager mgr = BaseDownloadManager.instance;
      mgr.ensureUserConfigLoaded();
      mgr.checkDownloadListOperation.refresh(true);
      synchronized (downloads)
      {
        if ( !downloads.isEmpty() )
        {
          Objects.toString(params);
          Objects.toString(result);
          Objects.toString(downloads);
          // scheduleDeletion returns a Runnable that is run at once on this thread while the
          // downloads lock is still held.
          Runnable r = mgr.scheduleDeletion(downloads, false);
          r.run();
        }
      }
    }

    @Override
    public void onSuccess(List<DownloadItem> result, boolean fromNow, BaseApiRequest.RequestParams params)
    {
      Objects.toString(params);
      Objects.toString(result);
    }
  };

  public static class DeleteDownloadParam
  {
    public final List<DownloadItem> downloads;

    public final List<CatalogContent> itemIds;
    public final CatalogContent primaryId;

    /**
     * Single-item form: primaryId is set, which later selects specialAction and a single tracking
     * event.
     */
    public DeleteDownloadParam(DownloadItem primary)
    {
      // Arrays.asList gives a fixed-size list holding only primary; downloads must be assigned
      // before collectIds, which reads it.
      this.downloads = Arrays.asList(primary);
      this.itemIds = collectIds();
      this.primaryId = primary.getContentMetadata();

      primary.toString();
      this.downloads.size();
      itemIds.size();
      Objects.toString(primaryId);
    }

    public DeleteDownloadParam(List<DownloadItem> downloads)
    {
      List<DownloadItem> ds = new ArrayList<>();
      // Items with sub-items are replaced by those sub-items, so [A(a1, a2), B] becomes [a1, a2,
      // B]; primaryId stays null, which selects the list path in deleteListener.
      for (DownloadItem d : downloads)
        if (d.subItems.size() > 0)
          ds.addAll(d.subItems);
        else
          ds.add(d);
      this.downloads = ds;
      this.itemIds = collectIds();
      this.primaryId = null;

      downloads.size();
      this.downloads.size();
      itemIds.size();
    }

    /**
     * Skips null items and items without content metadata, so itemIds can be shorter than
     * downloads.
     */
    public final List<CatalogContent> collectIds()
    {
      List<CatalogContent> list = new ArrayList<>();
      for (DownloadItem d : downloads)
        if (d != null && d.getContentMetadata() != null)
          list.add(d.getContentMetadata());
      return list;
    }

    @Override
    public String toString()
    {
      return "DeleteDownload:"+downloads;
    }
  }

  public BaseDownloadManager.DownloadDeletedListener deleteListener = new BaseDownloadManager.DownloadDeletedListener()
    {

      @Override
      public boolean isSafe()
      {
        return true;
      }

      @Override
      public void onDownloadDeleted(List<DownloadItem> removedAr)
      {
        synchronized (downloads)
        {
          // Returns early while any pending item is missing from the removed list; with an empty
          // pending list, the first deletion callback completes the operation.
          if (!downloads.isEmpty() && !removedAr.containsAll(downloads))
          {
            //not all pending downloads are deleted yet
            Objects.toString(downloads);
            removedAr.toString();
            return;
          }
        }
        Objects.toString(removedAr);
        //remove listener
        unregisterDeleteListener();

        DeleteDownloadParam param = (DeleteDownloadParam) DeleteDownloadOperation.this.param;
        if (param.primaryId != null)
        {
          // A single item sends one tracking event for the primary content and sets specialAction;
          // a list sends one event per removed item and sets success.
          FirebaseTracker.getInstance().sendDownloadDeletedEvent(param.primaryId, true,
              FirebaseProperty.delete_reason_user_action.getTag());
          state.setState(null, state.specialAction);
        }
        else
        {
          //list deleted
          for (DownloadItem d : removedAr)
            FirebaseTracker.getInstance().sendDownloadDeletedEvent(d.getContentMetadata(), false,
                FirebaseProperty.delete_reason_user_action.getTag());
          state.setState(null, state.success);
        }
      }
    };

  /**
   * Clears request and removes deleteListener; the removal goes through
   * AppUtils.runOnMainThreadNow, unlike the direct removal in onCleared.
   */
  public void unregisterDeleteListener()
  {
    request = null;

    AppUtils.runOnMainThreadNow(new Runnable()
    {
      @Override
      public void run()
      {
        BaseDownloadManager.instance.removeListener(deleteListener);
      }
    });
  }

  /**
   * Deferred items still waiting for deletion; onResult writes this list and deleteListener reads
   * it, both under the list's own lock.
   */
  public final List<DownloadItem> downloads = new ArrayList<>();

}
