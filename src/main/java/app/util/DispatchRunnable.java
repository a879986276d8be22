/*
 * Packs one deferred action into a Runnable: the constructor stores up to three untyped objects
 * plus a task number, and run() switches on that number, casts the objects to the types that case
 * expects and performs it. The cases report results to Flutter method channels, forward WebView
 * client events over message channels, recover from session errors, schedule events on transport
 * backends, load fonts, record finished work, hand objects to renderers and set up capture. A
 * mismatch between taskId and the stored types surfaces as a ClassCastException only when run()
 * executes, not at construction.
 */
package app.util;

import session.SessionCallbackHandler;
import session.SessionConnection;

import lists.EffectList;

import webview.WebViewClientBridge;


import app.media.CallAudio;
import app.media.ErrorReporter;
import app.media.MediaJob;
import app.media.SuccessCallback;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.welvirel.arabchat.MainActivity;
import com.welvirel.arabchat.MessagingService;

import transition.TransitionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.webrtc.EglRenderer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Runs one of several small tasks, selected by {@code taskId}, on the three stored objects.
 */
public final class DispatchRunnable implements Runnable {
  /**
   * Selects the case in run(); any value other than 0 to 21, negatives included, reaches the
   * capture-setup default branch.
   */
  public final int taskId;
  /**
   * The meaning of these three fields depends on taskId, for example target is the result sink in
   * case 1 but the channel in case 10.
   */
  public final Object target;
  public final Object payload;
  public final Object argument;
  /**
   * Set only by the event constructor and read only by case 14, where it receives null on success
   * or the failure.
   */
  public support.CompletionCallback callback;
  
  /**
   * Builds any task by number; callback stays null here.
   */
  public DispatchRunnable(Object target, Object payload, Object argument, int taskId) {
    this.taskId = taskId;
    this.target = target;
    this.payload = payload;
    this.argument = argument;
  }
  
  /**
   * Always builds task 14. The EventRecord, despite the parameter name taskId, is stored as
   * argument, and the completion callback as callback.
   */
  public DispatchRunnable(scheduling.EventScheduler target, transport.EventContext payload, support.CompletionCallback argument, transport.EventRecord taskId) {
    this.taskId = 14;
    this.target = target;
    this.payload = payload;
    this.argument = taskId;
    this.callback = argument;
  }

  @Override
  public void run() {
    switch (this.taskId) {
      case 0: {
        Intent intent = (Intent)this.payload;
        tasks.CompletionSource taskCompletionSource = (tasks.CompletionSource)this.argument;
        IntentTaskService wakefulMessagingService = (IntentTaskService)this.target;
        // Throws NullPointerException on a null service before the intent is handled.
        wakefulMessagingService.getClass();

        try {
          wakefulMessagingService.handleIntent(intent);
        } finally {
          taskCompletionSource.setResult(null);
        }
        break;
      }
      case 1: {
        MethodChannel.Result result = (MethodChannel.Result)this.target;
        String errorCode = (String)this.payload;
        String errorMessage = (String)this.argument;
        
        // A null result is skipped; the error carries no details object.
        if (result != null) {
          result.error(errorCode, errorMessage, null);
        }
        break;
      }
      case 2: {
        ((session.BitmapListener)((core.BitmapSource)this.target).listener).onBitmap((Bitmap)this.payload, (mediacommon.TrackFormat)this.argument);
        break;
      }
      case 3: {
        SessionCallbackHandler callbackHandler = (SessionCallbackHandler)this.target;
        callbackHandler.getClass();
        EffectList items = ((lists.EffectListBuilder)this.payload).build();
        Pair texts = callbackHandler.texts;
        String primaryText = (String)texts.getFirst();
        String secondaryText = (String)texts.getSecond();
        state.StateHolder holder = callbackHandler.holder;
        holder.getClass();
        session.SessionError error = (session.SessionError)this.argument;
        int code = error.code;
        SessionConnection connection = (SessionConnection)holder.value;
        // Only code 7003 with connection state 1 to 6 reconnects; 7003 in state 0, or any other
        // code, falls through to record the error.
        if (code == 7003) {
          int connectionState = connection.state;
          if (connectionState == 5 || connectionState == 6 || connectionState == 1 || connectionState == 2
              || connectionState == 3 || connectionState == 4) {
            // Reset the connection and reconnect over the same route
            connection.pendingRequest = null;
            connection.pendingResult = null;
            session.SessionInfo info = connection.info;
            info.reset();
            info.status = 6;
            connection.state = 0;
            session.SessionRoute route = connection.route;
            route.getClass();
            String sessionId = connection.sessionId;
            sessionId.getClass();
            long startTime = connection.startTime;
            state.StateHolder inputState = connection.inputState;
            state.StateHolder outputState = connection.outputState;
            // The new request reuses the old session id, states and start time; the break after it
            // skips the error recording, so the built items and texts are not applied.
            connection.connect(route, new session.ConnectionRequest(sessionId, inputState, outputState, 0, null, startTime), connection.outputState, 0L);
            break;
          }
        }
        // Error path: the items replace the playlist, and only non-null texts overwrite the stored
        // ones.
        connection.info.playlist.setItems(items);
        session.SessionInfo info = connection.info;
        if (primaryText != null) {
          info.primaryText = primaryText;
        }
        if (secondaryText != null) {
          info.secondaryText = secondaryText;
        }
        info.lastError = error;
        connection.pendingResult = null;
        PairDispatchRunnable errorNotification = new PairDispatchRunnable(5, connection, error);
        mediautil.ListenerQueue listeners = connection.listeners;
        // The error notification is queued under key -1 and flushed at once, before the state
        // returns to 0.
        listeners.enqueue(-1, errorNotification);
        listeners.flush();
        connection.state = 0;
        break;
      }
      case 4: {
        core.RefHolder subscriptionHolder = ((player.PlayerEventHandler)this.target).holder;
        String eventId = (String)this.payload;
        player.EventSubscription eventSubscription = (player.EventSubscription)subscriptionHolder.ref;
        // The event id is written on every run, with or without a membership.
        eventSubscription.eventId = eventId;
        player.PlayerEvent event = (player.PlayerEvent)this.argument;

        player.Membership membership = event.getMembership();
        player.EventRegistry registry = eventSubscription.registry;

        // Only a non-null membership is stored under the message id and marks the registry dirty;
        // refresh() runs either way.
        if (membership != null) {
          player.RegistryState registryState = registry.state;
          int messageId = event.getMessageId();
          player.MemberTable members = registryState.members;
          members.byId.put(messageId, membership);
          registry.dirty = true;
        }

        registry.refresh();
        break;
      }
      case 5: {
        webview.ReplyHandler reply = new webview.ReplyHandler(3);
        // The list order bridge, WebView, request is positional and must match what the receiver
        // of this channel message expects.
        Object[] args = new Object[3];
        WebViewClientBridge clientBridge = (WebViewClientBridge)this.target;
        webview.WebViewClientApi api = clientBridge.api;
        args[0] = clientBridge;
        args[1] = (WebView)this.payload;
        args[2] = (ClientCertRequest)this.argument;
        api.getClass();
        TypedMessageCodec registrar = api.registrar;
        registrar.getClass();
        messaging.ChannelCodec codec = registrar.codec();
        messaging.ChannelMessenger binaryMessenger = (messaging.ChannelMessenger)registrar.messenger;
        new ReplyChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
            codec, null).send(collections.ArrayUtils.toList(args), new webview.ReplyCallback(reply, 6));
        break;
      }
      case 6: {
        // Same message shape as case 5, but carries a WebResourceRequest on the requestLoading
        // channel.
        webview.ReplyHandler reply = new webview.ReplyHandler(3);
        Object[] args = new Object[3];
        WebViewClientBridge clientBridge = (WebViewClientBridge)this.target;
        webview.WebViewClientApi api = clientBridge.api;
        args[0] = clientBridge;
        args[1] = (WebView)this.payload;
        args[2] = (WebResourceRequest)this.argument;
        api.getClass();
        TypedMessageCodec registrar = api.registrar;
        registrar.getClass();
        messaging.ChannelCodec codec = registrar.codec();
        messaging.ChannelMessenger binaryMessenger = (messaging.ChannelMessenger)registrar.messenger;
        new ReplyChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading", codec, null)
            .send(collections.ArrayUtils.toList(args), new webview.ReplyCallback(reply, 7));
        break;
      }
      case 7: {
        MainActivity vhost = (MainActivity) this.target;
        String apk = (String) this.payload;
        MethodChannel.Result res = (MethodChannel.Result) this.argument;
        boolean resumed = MainActivity.resumed;
        try {
          Context applicationContext = vhost.getApplicationContext();
          // Installs on the thread running this task; both outcomes go to the UI thread because
          // Flutter result replies belong on the platform main thread.
          com.welvirel.arabchat.AppUpdater.installApk(applicationContext, new File(apk));
          vhost.runOnUiThread(new dispatch.ResultRunnable(res, 1));
        } catch (Exception e) {
          // Any exception from the install is reported as an error through the same result.
          vhost.runOnUiThread(new ErrorReporter(res, e, 0));
        }
        break;
      }
      case 8: {
        MediaPlayer cuePlayer = CallAudio.currentCuePlayer;
        // Ringing stops first, then callDeclined is sent with a single callId entry; the null
        // callback means no reply is awaited.
        CallAudio.stopRinging((MainActivity) this.target);
        String callId = (String) this.argument;
        Map extra = MapsKt.mapOf(new Pair("callId", callId));
        ((MethodChannel) this.payload).invokeMethod("callDeclined", extra, null);
        break;
      }
      case 9: {
        MediaJob tools = (MediaJob) this.target;
        TypedMessageCodec handlerHolder = (TypedMessageCodec) this.payload;
        MethodChannel.Result onResult = (MethodChannel.Result) this.argument;

        try {
          // The job runs on this thread and its outcome is posted to the payload's handler, so the
          // result arrives on that handler's thread.
          Object result = tools.invoke();
          ((Handler) handlerHolder.handler).post(new core.DeliveryRunnable(21, onResult, result));
        } catch (Exception e) {
          Log.w("MediaTools", "failed", e);
          ((Handler) handlerHolder.handler).post(new ErrorReporter(onResult, e, 1));
        }
        break;
      }
      case 10: {
        PowerManager.WakeLock wakeLock = MessagingService.wakeLock;
        String callId = (String) this.argument;
        Map extra = MapsKt.mapOf(new Pair("callId", callId));
        String eventId = (String) this.payload;
        ((MethodChannel) this.target).invokeMethod(eventId, extra, null);
        break;
      }
      case 11: {
        // Cases 11 and 12 pass flag, handler and callback straight to shared helpers, with a fixed
        // false or null last argument.
        helpers.SharedHelpers.completeOnce((AtomicBoolean) this.target, (Handler) this.payload, (SuccessCallback) this.argument, false);
        break;
      }
      case 12: {
        helpers.SharedHelpers.notifyOnce((AtomicBoolean) this.target, (Handler) this.payload, (functions.InitCallback) this.argument, null);
        break;
      }
      case 13: {
        events.FormatSource formatSource = (events.FormatSource) this.target;
        mediacommon.TrackFormat format = formatSource.format;
        // Throws before an update is built if the source has no format yet.
        mediautil.Checks.checkNotNull(format);
        mediacommon.FormatTarget consumer = (mediacommon.FormatTarget) this.argument;
        events.FormatUpdate update = new events.FormatUpdate(consumer, format);

        ((events.FormatListener) this.payload).onUpdate(update);
        break;
      }
      case 14: {
        transport.EventContext event = (transport.EventContext)this.payload;
        String transportName = event.backendName;
        transport.EventRecord eventInternal = (transport.EventRecord)this.argument;
        scheduling.EventScheduler scheduler = (scheduling.EventScheduler)this.target;
        scheduler.getClass();
        Logger logger = scheduling.EventScheduler.LOGGER;

        try {
          backends.Backend backend = scheduler.registry.get(transportName);
          // When the backend is not registered, a warning is logged, the event is not scheduled
          // and the callback gets the error.
          if (backend == null) {
            String msg = "Transport backend '" + transportName + "' is not registered";
            logger.warning(msg);
            callback.onSchedule(new IllegalArgumentException(msg));
            break;
          }
          else {
            // Each event is decorated by its backend before storage; the cast requires every
            // registered backend to be a DecoratingBackend.
            eventInternal = ((backendimpl.DecoratingBackend) backend).decorate(eventInternal);
          }

          ((store.EventStore) scheduler.guard).runCriticalSection(new CriticalSectionDispatch(scheduler, event, eventInternal, 4));
          callback.onSchedule(null);

        } catch (Exception e) {
          // Scheduling failures are logged and handed to the callback.
          logger.warning("Error scheduling event " + e.getMessage());
          callback.onSchedule(e);
        }

        break;
      }
      case 15: {
        emoji.EmojiLoaderTask receiver = (emoji.EmojiLoaderTask)this.target;
        loaders.LoadCallback initCompleter = (loaders.LoadCallback)this.payload;
        ThreadPoolExecutor executor = (ThreadPoolExecutor)this.argument;

        receiver.getClass();
        try {
          // A null config is turned into an exception so it takes the same failure path as a
          // lookup error.
          fonts.FontConfig result = helpers.SharedHelpers.findFontConfig(receiver.context);
          if (result != null) {
            fonts.FontLoader loader = (fonts.FontLoader)result.loader;
            synchronized (loader.lock) {
              // The executor is set under the loader's lock before loading starts, so loader and
              // listener share it.
              loader.executor = executor;
            }
            fonts.LoadListener listener = new fonts.LoadListener(initCompleter, executor);
            result.loader.load(listener);
          }
          else {
            throw new RuntimeException("EmojiCompat font provider not available on this device.");
          }
          break;
        }
        catch (Throwable t) {
          // Any Throwable, including one from load(), reports failure and shuts the executor down.
          initCompleter.onFailed(t);
          executor.shutdown();
        }
        break;
      }
      case 16: {
        ViewGroup container = (ViewGroup)this.target;
        transition.TransitionOperation operation = (transition.TransitionOperation)this.argument;
        // The view's transition ends before the listener is told the operation completed.
        container.endViewTransition((View)this.payload);
        ((TransitionListener) operation.controller.listener).onComplete(operation);
        break;
      }
      case 17: {
        work.WorkProcessor processor = (work.WorkProcessor)this.target;
        futures.ResultFuture isCompletedFuture = (futures.SettableResultFuture)this.payload;
        work.WorkToken startStopToken = (work.WorkToken)this.argument;

        processor.getClass();

        // Starts at true, so an interrupted or failed future still asks for a reschedule.
        boolean needsReschedule = true;
        try {
          needsReschedule = (Boolean)isCompletedFuture.get();
        } catch (InterruptedException | ExecutionException ignored) {}

        synchronized (processor.lock) {
          helpers.WorkId workSpec = workutil.WorkIds.resolve(startStopToken.id);
          String workSpecId = workSpec.workSpecId;
          // Identity check: the token is removed only if it is still the one registered for this
          // id, so a newer token for the same work is kept.
          if (processor.getToken(workSpecId) == startStopToken) {
            processor.removeToken(workSpecId);
          }

          logging.WorkLogger.get().debug(work.WorkProcessor.TAG,
              work.WorkProcessor.class.getSimpleName() + " " + workSpecId + " executed; reschedule = "
                  + needsReschedule);

          // Listeners are notified while the lock is still held.
          for (work.ExecutionListener listener : (ArrayList<work.ExecutionListener>) processor.listeners) {
            listener.onExecuted(workSpec, needsReschedule);
          }
        }
        break;
      }
      case 18: {
        EglRenderer renderer = (EglRenderer)this.target;
        CountDownLatch latch = (CountDownLatch)this.payload;
        // Cases 18 to 20 pass their three objects unchanged to static helpers on the renderer
        // classes.
        EglRenderer.f(renderer, latch, (EglRenderer.FrameListener)this.argument);
        break;
      }
      case 19: {
        EglRenderer renderer = (EglRenderer)this.target;
        CountDownLatch latch = (CountDownLatch)this.payload;
        EglRenderer.b(renderer, latch, (EglRenderer.RenderListener)this.argument);
        break;
      }
      case 20: {
        VideoFrame frame = (VideoFrame)this.argument;
        VideoFileRenderer.d((VideoFileRenderer)this.target, (VideoFrame.I420Buffer)this.payload, frame);
        break;
      }
      case 21: {
        keyboard.KeyResponder responder = (keyboard.KeyResponder)this.target;
        responder.getClass();
        events.KeyInfo key = (events.KeyInfo)this.payload;
        // Always reported as not pressed, with the payload's key codes and the platform event's
        // timestamp.
        boolean pressed = false;
        KeyEvent event = (KeyEvent)this.argument;
        responder.sendKeyEvent(pressed, key.logicalKey, key.physicalKey, event.getEventTime());
        break;
      }
      default: {
        capture.CaptureHandler captureHandler = (capture.CaptureHandler)this.target;
        captureHandler.getClass();
        EffectList e = ((lists.EffectListBuilder)this.payload).build();
        pipeline.CapturePipeline imageCapture = captureHandler.pipeline;
        capture.CaptureConfig builder = imageCapture.config;
        builder.getClass();
        CaptureState completer = imageCapture.state;
        completer.getClass();
        // Readers are replaced by a frozen copy of the built list on every run.
        completer.readers = lists.FrozenList.copyOf(e);
        // An empty list leaves both readers unchanged; otherwise the first element becomes primary
        // and argument, which must not be null, becomes secondary.
        if (!e.isEmpty()) {
          support.ReaderProxy imageReaderProxy = (support.ReaderProxy)e.get(0);
          completer.primaryReader = imageReaderProxy;
          support.ReaderProxy imageReaderProxy1 = (support.ReaderProxy)this.argument;
          imageReaderProxy1.getClass();
          completer.secondaryReader = imageReaderProxy1;
        }
        // The session is created once from the current readers and settings; later runs reuse it
        // and only re-apply the config snapshot.
        if ((support.ReaderProxy)completer.session == null) {
          completer.session = CaptureState.createSession(builder, (lists.FrozenList)completer.readers, (support.ReaderProxy)completer.primaryReader, (mediacommon.OutputSettings)completer.settings);
        }
        completer.apply(builder.snapshot());
        break;
      }
    }
  }
}
