package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTask implements Runnable {
    private final static String PREFIX = Application.BwA("");
    public static final String TAG = Application.BwA("");

    static class TaskException extends Exception {
        private final String message;
        TaskException(String message) {
            this.message = message;
        }
        @Override
        public String toString() {
            return Application.BwA("") + message;
        }
    }

    interface Callback {
        void onError (TaskException error);
        void onSuccess();
    }

    private static final AtomicBoolean running = new AtomicBoolean(false);
    private static final List<CommandTask> QUEUE = new ArrayList<>();

    private final String command;
    private Object argument = null;
    private WeakReference<Context> contextRef;
    private Callback callback;

    private CommandTask(JSONArray job) throws TaskException {
        try {
            this.command = job.getString(0);
            if (job.length() > 1) {
                this.argument = job.get(1);
            }
        } catch (JSONException e) {
            throw new TaskException(Application.BwA(""));
        }
    }

    static void processQueue(Context context) {
        processNext(context);
    }

    private static void processNext(final Context context) {
        synchronized (QUEUE) {
            if (QUEUE.isEmpty()) {
                running.set(false);
            } else {
                QUEUE.remove(0).execute(context, new Callback() {
                    @Override public void onError(CommandTask.TaskException error) {
                        TSLog.logger.error(TSLog.error(error.toString() + Application.BwA("")), error);
                        processQueue(context);
                    }
                    @Override public void onSuccess() {
                        processQueue(context);
                    }
                });
            }
        }
    }

    private void execute(final Context context, Callback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    public static void enqueue(final Context context, final JSONArray jobOrCollection) {
        synchronized (QUEUE) {
            try {
                Object job = jobOrCollection.get(0);
                if (job.getClass() == JSONArray.class) {
                    int n = jobOrCollection.length();
                    for (int i=0;i<n;i++) {
                        queueTask(jobOrCollection.getJSONArray(i));
                    }
                } else {
                    queueTask(jobOrCollection);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.BwA("") + e.getMessage()));
            }
        }
        if (running.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    private static void queueTask(final JSONArray job) {
        try {
            QUEUE.add(new CommandTask(job));
        } catch (TaskException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.BwA("") + command + Application.BwA("") + argument + Application.BwA(""));
        try {
            if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.stop();
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.changeTrackingMode(1);
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.changeTrackingMode(0);
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.startSchedule();
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.stopSchedule();
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.changePace();
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.updateConfig();
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.addGeofence();
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.addGeofences();
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.removeGeofence();
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.removeGeofences();
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.uploadLog();
            } else if (command.equalsIgnoreCase(Application.BwA(""))) {
                this.destroyLog();
            } else {
                this.callback.onError(new TaskException(Application.BwA("") + command));
            }
        } catch (TaskException e) {
            this.callback.onError(e);
        }
    }

    private void stop() {
        BackgroundGeolocation.getInstance(requireContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new TaskException(error));
            }
        });
    }

    private void changeTrackingMode(int mode) {
        final Context context = requireContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean enabled = config.getEnabled();
        boolean modeChanged = config.getTrackingMode() != mode;
        config.setTrackingMode(mode);

        TSLocationCallback incomingCallback = new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) {
                callback.onSuccess();
            }
            @Override public void onError(Integer errorCode) {
                callback.onError(new TaskException(errorCode.toString()));
            }
        };

        if (modeChanged && enabled) {
            TrackingService.changeTrackingMode(context, mode, incomingCallback);
        } else {
            TrackingService.start(context, incomingCallback);
        }
    }

    private void changePace() {
        requireArgumentType(Boolean.class);
        final Context context = requireContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean) argument;

        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override public void onSuccess() {
                    callback.onSuccess();
                }
                @Override public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            // No state-change, just ignore
            callback.onSuccess();
        }
    }

    private void startSchedule() {
        Context context = requireContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.startSchedule();
        callback.onSuccess();
    }

    private void stopSchedule() {
        Context context = requireContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.stopSchedule();
        callback.onSuccess();
    }

    private void updateConfig() {
        requireArgumentType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(requireContext());
        config.updateWithJSONObject((JSONObject) argument);
        callback.onSuccess();
    }

    private void addGeofence() {
        requireArgumentType(JSONObject.class);
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(requireContext());
        try {
            bgGeo.addGeofence(buildGeofence((JSONObject) argument));
            callback.onSuccess();
        } catch (JSONException|TSGeofence.Exception e) {
            callback.onError(new TaskException(e.getMessage()));
        }
    }

    private void addGeofences() {
        requireArgumentType(JSONArray.class);
        JSONArray array = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();
        for (int i=0;i<array.length();i++) {
            try {
                geofences.add(buildGeofence(array.getJSONObject(i)));
            } catch (JSONException|TSGeofence.Exception e) {
                callback.onError(new TaskException(e.getMessage()));
                // Aborts add of all geofences.
                return;
            }
        }

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(requireContext());
        bgGeo.addGeofences(geofences, new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                callback.onError(new TaskException(error));
            }
        });
    }

    private static TSGeofence buildGeofence(JSONObject jsonObject) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (jsonObject.has(Application.BwA(""))) {
            builder.setIdentifier(jsonObject.getString(Application.BwA("")));
        }
        if (jsonObject.has(Application.BwA(""))) {
            builder.setLatitude(jsonObject.getDouble(Application.BwA("")));
        }
        if (jsonObject.has(Application.BwA(""))) {
            builder.setLongitude(jsonObject.getDouble(Application.BwA("")));
        }
        if (jsonObject.has(Application.BwA(""))) {
            builder.setRadius((float) jsonObject.getDouble(Application.BwA("")));
        }
        if (jsonObject.has(Application.BwA(""))) {
            builder.setNotifyOnEntry((Boolean) jsonObject.get(Application.BwA("")));
        }
        if (jsonObject.has(Application.BwA(""))) {
            builder.setNotifyOnExit((Boolean) jsonObject.get(Application.BwA("")));
        }
        if (jsonObject.has(Application.BwA(""))) {
            builder.setNotifyOnDwell((Boolean) jsonObject.get(Application.BwA("")));
        }
        if (jsonObject.has(Application.BwA(""))) {
            builder.setLoiteringDelay((Integer) jsonObject.get(Application.BwA("")));
        }
        if (jsonObject.has(Application.BwA(""))) {
            builder.setExtras(jsonObject.getJSONObject(Application.BwA("")));
        }
        return builder.build();
    }

    private void removeGeofence() {
        requireArgumentType(String.class);
        Context context = requireContext();
        String identifier = String.valueOf(argument);
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.removeGeofence(identifier, new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                // Don't fail
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws TaskException {
        if (argument == null) {
            argument = new JSONArray();
        }
        requireArgumentType(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray array = (JSONArray) argument;
            int n = array.length();
            for (int i=0; i<n; i++) {
                identifiers.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            throw new TaskException(e.getMessage());
        }
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(requireContext());
        bgGeo.removeGeofences(identifiers, new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                // Don't fail
                callback.onSuccess();
            }
        });
    }

    private void uploadLog() {
        requireArgumentType(String.class);
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(requireContext(), url, query, new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                callback.onError(new TaskException(error));
            }
        });
    }

    private void destroyLog() {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(requireContext());
        bgGeo.destroyLog(new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                callback.onError(new TaskException(error));
            }
        });
    }

    @SneakyThrows
    private void requireArgumentType(Class clazz) {
        if (argument == null) {
            throw new TaskException(command + Application.BwA("") + clazz + Application.BwA(""));
        }
        if (argument.getClass() != clazz) {
            throw new TaskException(command + Application.BwA("") + clazz + Application.BwA("") + argument.getClass().toString());
        }
    }

    @SneakyThrows
    private Context requireContext() {
        Context context = contextRef.get();
        if (context == null) {
            throw new TaskException(Application.BwA(""));
        }
        return context;
    }
}
