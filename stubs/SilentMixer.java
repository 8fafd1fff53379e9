/*
 * Stand-in for the sound device, which the test machines lack: a javax.sound mixer whose lines
 * (clips and source data lines) take any audio and play it silently, a source data line taking as
 * long as the audio lasts. MicroEmulator's players (and the Java synthesizer behind its MIDI
 * player) can then be created, started, looped and stopped. It is registered for the tests only
 * (META-INF/services beside this file).
 */
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixer extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "plays nothing", "1") {
    };
    static final Line.Info CLIP = new DataLine.Info(Clip.class, null);
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);
    static final Mixer DEVICE = new Device();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return DEVICE;
    }

    /** What every line here shares: it has no controls. */
    abstract static class NoControls implements Line {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException(control.toString());
        }
    }

    /** The mixer: it serves silent lines. */
    static class Device extends NoControls implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {CLIP, LINE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
        }

        /**
         * Any info gets a new SilentClip, even one that isLineSupported rejects, where the Mixer
         * interface specifies IllegalArgumentException for an unsupported line.
         */
        public Line getLine(Line.Info info) {
            return new SilentClip();
        }

        public int getMaxLines(Line.Info info) {
            return -1;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /**
     * A clip or source data line that keeps its position at 0 and reports START and STOP; written
     * audio is dropped after the time it would take to play.
     */
    static class SilentClip extends NoControls implements Clip, SourceDataLine {
        final List<LineListener> listeners = new ArrayList<LineListener>();
        AudioFormat format;
        int frames;
        boolean open;
        boolean running;

        void send(LineEvent.Type type) {
            for (LineListener listener : new ArrayList<LineListener>(listeners)) {
                listener.update(new LineEvent(this, type, 0));
            }
        }

        public void open(AudioFormat format, byte[] data, int offset, int length) {
            this.format = format;
            frames = length / Math.max(1, format.getFrameSize());
            open = true;
            send(LineEvent.Type.OPEN);
        }

        public void open(AudioInputStream stream) throws java.io.IOException {
            byte[] data = new byte[(int) (stream.getFrameLength() * stream.getFormat().getFrameSize())];
            int read = 0;
            int n;
            while (read < data.length && (n = stream.read(data, read, data.length - read)) > 0) {
                read += n;
            }
            open(stream.getFormat(), data, 0, data.length);
        }

        public void open(AudioFormat format, int bufferSize) {
            open(format, new byte[0], 0, 0);
            frames = bufferSize / Math.max(1, format.getFrameSize());
        }

        public void open(AudioFormat format) {
            open(format, 8192);
        }

        public int write(byte[] data, int offset, int length) {
            try {
                Thread.sleep((long) (1000L * length / Math.max(1, format.getFrameSize()) / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return length;
        }

        public int getFrameLength() {
            return frames;
        }

        public long getMicrosecondLength() {
            return (long) (frames / format.getFrameRate() * 1000000);
        }

        /**
         * Position setters are ignored here and getFramePosition always returns 0, where a real
         * clip's position moves as it plays.
         */
        public void setFramePosition(int frames) {
        }

        public void setMicrosecondPosition(long microseconds) {
        }

        public void setLoopPoints(int start, int end) {
        }

        /**
         * The loop count is ignored and the line just starts; unlike a real clip, nothing stops it
         * when its frames would run out.
         */
        public void loop(int count) {
            start();
        }

        /**
         * drain returns at once instead of blocking until written data has played; write has
         * already slept for that data's length.
         */
        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
            send(LineEvent.Type.START);
        }

        public void stop() {
            if (running) {
                running = false;
                send(LineEvent.Type.STOP);
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return frames * format.getFrameSize();
        }

        public int available() {
            return getBufferSize();
        }

        public int getFramePosition() {
            return 0;
        }

        public long getLongFramePosition() {
            return 0;
        }

        public long getMicrosecondPosition() {
            return 0;
        }

        public float getLevel() {
            return 0;
        }

        public Line.Info getLineInfo() {
            return CLIP;
        }

        public void open() {
            open = true;
        }

        public void close() {
            stop();
            open = false;
            send(LineEvent.Type.CLOSE);
        }

        public boolean isOpen() {
            return open;
        }

        public void addLineListener(LineListener listener) {
            listeners.add(listener);
        }

        public void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }
    }
}
