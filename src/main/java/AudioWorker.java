/**
 * The audio thread started by TextEngine.startAudioThread.
 */
final class AudioWorker implements Runnable {

    public void run() {
        TextEngine.audioLoop();
    }
}
