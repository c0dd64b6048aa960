package com.evribex.service;

import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

interface IEvribexService {
    void initialize(String apiKey, String notAllowedMessage, String id);
    int play(String event, String requestId, int priority, float offset, float interval, float duration, float power);
    int playMotors(String key, int duration, int offsetTime, in int[] values);
    List<String> getEventList(String apiKey);
    boolean stop(String eventOrToken, int playingId);
    boolean stopByEventId(String apiKey, String eventId);
    boolean stopAll(String apiKey);
    void registerHapticEvent(String appId, String key, String path);
    void registerReflectHapticEvent(String appId, String key, String projectJson);
    void hapticEventDot(String appId, String key, String position, in byte[] frame, int duration);
    void hapticEventPath(String appId, String key, String position, int size, in float[] x, in float[] y, in int[] intensity, int duration);
    void hapticEventRegistered(String appId, String key, String altKey, float scaleOption, float rotationOption, float offsetAngleX, float offsetY);
    void hapticEventRegisteredByTime(String appId, String key, int startTimeMillis);
    void hapticStopEvent(String appId, String key);
    void hapticStopAllEvent();
    byte[] getStatus(String position);
    boolean isRegistered(String appId, String key);
    boolean isPlaying(String appId, String key);
    boolean isAnythingPlaying();
    boolean isPlayingByEventId(String apiKey, String eventId);
    boolean isPlayingByRequestId(String apiKey, int requestId);
    boolean isEvribexUser();
    List<SimpleEvribexDevice> getDeviceList();
    void enableDevice(String address, boolean enable);
    void togglePosition(String address);
    void ping(String address);
    void refreshPairing();
    boolean isStreamingEnable();
    void toggleStreamingEnable();
    List<StreamHost> getStreamingHosts();
    void connectStreamingHost(String hostId);
    void disconnectStreamingHost(String hostId);
}
