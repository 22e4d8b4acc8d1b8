import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in for the phone's sound hardware, which this machine lacks: a Java Sound MIDI device
 * provider whose one device is a synthesizer that opens, takes every MIDI message on its receivers
 * and makes no sound. Selected with -Djavax.sound.midi.Synthesizer=SilentSynthesizerProvider, so
 * the emulator's MIDI player runs each file in real time through Java's sequencer and reports the
 * end of the track as on a phone.
 */
public class SilentSynthesizerProvider extends MidiDeviceProvider {

    private static final MidiDevice.Info INFO =
            new MidiDevice.Info("Silent synthesizer", "stubs", "Takes MIDI messages and plays nothing", "1.0") {};

    private final SilentSynthesizer synthesizer = new SilentSynthesizer();

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not this provider's device: " + info);
        }
        return synthesizer;
    }

    static final class SilentSynthesizer implements Synthesizer {
        private final List<Receiver> receivers = new ArrayList<>();
        private boolean open;
        private long openedAt;

        public MidiDevice.Info getDeviceInfo() { return INFO; }

        public synchronized void open() {
            if (!open) {
                open = true;
                openedAt = System.nanoTime();
            }
        }

        public synchronized void close() {
            open = false;
            receivers.clear();
        }

        public synchronized boolean isOpen() { return open; }

        public synchronized long getMicrosecondPosition() {
            return open ? (System.nanoTime() - openedAt) / 1000 : -1;
        }

        public int getMaxReceivers() { return -1; }

        public int getMaxTransmitters() { return 0; }

        public synchronized Receiver getReceiver() throws MidiUnavailableException {
            if (!open) {
                throw new MidiUnavailableException("synthesizer not open");
            }
            Receiver receiver = new Receiver() {
                // The message and time stamp are ignored here, unlike a real synthesizer's
                // receiver, which renders the message as sound; the only check is that the device
                // is still open, so messages sent after close() throw.
                public void send(MidiMessage message, long timeStamp) {
                    if (!open) {
                        throw new IllegalStateException("synthesizer closed");
                    }
                }

                public void close() {
                    synchronized (SilentSynthesizer.this) {
                        receivers.remove(this);
                    }
                }
            };
            receivers.add(receiver);
            return receiver;
        }

        public synchronized List<Receiver> getReceivers() { return new ArrayList<>(receivers); }

        public Transmitter getTransmitter() throws MidiUnavailableException {
            throw new MidiUnavailableException("a synthesizer has no transmitter");
        }

        public List<Transmitter> getTransmitters() { return new ArrayList<>(); }

        public int getMaxPolyphony() { return 0; }

        public long getLatency() { return 0; }

        /**
         * No channels are given here, whereas Java's default software synthesizer offers sixteen;
         * code that drives channels directly finds nothing to play on.
         */
        public MidiChannel[] getChannels() { return new MidiChannel[0]; }

        public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }

        public boolean isSoundbankSupported(Soundbank soundbank) { return false; }

        public boolean loadInstrument(Instrument instrument) { return false; }

        public void unloadInstrument(Instrument instrument) { }

        public boolean remapInstrument(Instrument from, Instrument to) { return false; }

        public Soundbank getDefaultSoundbank() { return null; }

        public Instrument[] getAvailableInstruments() { return new Instrument[0]; }

        public Instrument[] getLoadedInstruments() { return new Instrument[0]; }

        public boolean loadAllInstruments(Soundbank soundbank) { return false; }

        public void unloadAllInstruments(Soundbank soundbank) { }

        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) { return false; }

        public void unloadInstruments(Soundbank soundbank, Patch[] patchList) { }
    }
}
