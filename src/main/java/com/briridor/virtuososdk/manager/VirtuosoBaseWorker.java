package com.briridor.virtuososdk.manager;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.utility.CommonUtil;

import e.e.e.g.AppComponent;
import e.e.e.g.ComponentBuilder;
import e.e.e.g.DiComponent;
import e.e.e.m.b.AssetStore;
import e.e.e.m.b.DeviceInfo;
import e.e.e.m.b.ItemQueue;
import e.e.e.m.b.FileSpec;
import e.e.e.o.SdkConfig;

/**
 * Base for SDK workers. The constructor fills these public fields from the shared dependency
 * component so subclasses can use them in doWork.
 */
public abstract class VirtuosoBaseWorker extends Worker {
    public Context context;
    public String ownerUuid;
    public DeviceInfo timeSource;
    public AssetStore contentUris;
    public ItemQueue queue;
    public FileSpec eventLog;
    public SdkConfig sdkConfig;

    /**
     * Construct a new worker.  Called by Android WorkManager framework when ready to do work
     */
    @SuppressWarnings("WeakerAccess")//Called internally by android APIs
    public VirtuosoBaseWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // init the appContext in case we have been called from this point
        CommonUtil.initReleaseVersion(getApplicationContext());

        DiComponent comp = CommonUtil.getDiComponent();

        // if the dependency graph component is empty we'll need to start one here
        if (null == comp)  {
            ComponentBuilder builder = new ComponentBuilder(context);
            comp = new AppComponent(builder, null);
        }
        AppComponent appComponent = ((AppComponent)comp);
        this.context = appComponent.context.get();
        this.ownerUuid = appComponent.ownerUuid.get();
        this.timeSource = appComponent.timeSource.get();
        this.contentUris = appComponent.getAssetStore();
        this.queue = appComponent.queue.get();
        this.eventLog = appComponent.eventLog.get();
        this.sdkConfig = appComponent.sdkConfig.get();
    }
}
