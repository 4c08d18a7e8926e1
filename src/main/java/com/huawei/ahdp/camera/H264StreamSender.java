/*
 * Sends H.264 NAL units for one camera to native code through nHdpSendCameraBuffer, from a thread
 * of its own. When an input stream is set, it skips to an "mdat" marker, sends any stored SPS and
 * PPS with start codes, then parses length-prefixed NAL units and rewrites each prefix as a 00 00
 * 00 01 start code. Otherwise it drains encoded buffers from the supplied MediaCodec. Every send
 * reuses the same frameBuffer. start2 and stop control the single worker thread.
 */
package com.huawei.ahdp.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class H264StreamSender implements Runnable {
    private InputStream inputStream = null;
    private 	MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] outputBuffers;
    private ByteBuffer outputBuffer;
    private MediaCodec codec = null;
    protected byte[] frameBuffer = null;

    private Thread thread = null;
    private int bufferSize = 0;
    private int cameraId = -1;

    private byte[] spsData = null;
    private byte[] ppsData = null;

    public H264StreamSender(MediaCodec codec, int camId, int width, int height){
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.codec = codec;
        // Three bytes per pixel: 640x480 gives 921,600 bytes for frameBuffer, twice an NV21 frame.
        // Any output larger than this is not sent.
        this.bufferSize = width * height * 3;
        this.cameraId = camId;

        frameBuffer = new byte[bufferSize];
    }

    /**
     * Repeats reads until exactly length bytes arrive, so the return value always equals length;
     * end of stream throws instead of returning short.
     */
    private int readFully(byte[] buffer, int offset, int length)
            throws IOException
    {

        int read = 0;
        while (read < length)
        {
            int readBytes = inputStream.read(buffer, offset + read, length
                    - read);
            if (readBytes < 0)
            {
                throw new IOException("End of stream");
            }
            else
            {
                read += readBytes;
            }
        }

        return read;
    }
    /**
     * Reads one NAL unit from the input stream and sends it through JNI.
     */
    private void sendNalUnit()
            throws IOException
    {
        byte[] nalHds = new byte[5];
        int pre = 0;

        readFully(nalHds, 0, 4);

        // Big-endian four-byte length: bytes 00 00 01 2C give 300.
        int nalLen = ((nalHds[3] & 0xFF) << 0)
                | ((nalHds[2] & 0xFF) << 8)
                | ((nalHds[1] & 0xFF) << 16)
                | ((nalHds[0] & 0xFF) << 24);

        // An out-of-range length means the stream is out of step. The loop slides a five-byte
        // window one byte at a time, testing whether the newest byte's low five bits give NAL type
        // 5 or 1 (IDR or non-IDR slice) and the four bytes before it form a length between 1 and
        // 99,999.
        if(nalLen>100000||nalLen<0)
        {

            while(true)
            {
                nalHds[0] = nalHds[1];
                nalHds[1] = nalHds[2];
                nalHds[2] = nalHds[3];
                nalHds[3] = nalHds[4];

                int c = inputStream.read();
                if (c < 0) {
                    throw new IOException("End of stream");
                }
                nalHds[4] = (byte) c;

                int nal_unit_type =  nalHds[4] &0x1F;

                if(nal_unit_type==5 || nal_unit_type==1)
                {
                    int foundLen = ((nalHds[3] & 0xFF) << 0)
                            | ((nalHds[2] & 0xFF) << 8)
                            | ((nalHds[1] & 0xFF) << 16)
                            | ((nalHds[0] & 0xFF) << 24);

                    if(foundLen>0 && foundLen<100000)
                    {
                        Log.e("H264StreamSender", "A NAL unit may have been found in the bit stream !");
                        nalLen = foundLen;
                        // The NAL header byte has already been consumed, so it is stored at offset
                        // 4 and one byte fewer is read below.
                        pre = 1;
                        frameBuffer[4] = nalHds[4];
                        break;
                    }
                }

            }
        }

        //network send by JNI
        if (nalLen <= bufferSize - 4) {

            //send nal_header
            frameBuffer[0] = 0;
            frameBuffer[1] = 0;
            frameBuffer[2] = 0;
            frameBuffer[3] = 1;
            //Read NAL data
            //h264 4 + readNal
            nalLen = readFully(frameBuffer, 4 + pre, nalLen - pre) + 4 + pre;

            Log.e("H264StreamSender", "4 H264 sendCodec size:" + nalLen);

            HdpPluginNatives.nHdpSendCameraBuffer(cameraId, nalLen, frameBuffer);
        } else {
            // Discard the unit so the next length prefix is read in place.
            int left = nalLen - pre;
            // Reads in chunks of at most bufferSize so that oversized units are consumed without
            // overrunning frameBuffer.
            while (left > 0) {
                left -= readFully(frameBuffer, 0, Math.min(left, bufferSize));
            }
        }
    }

    /** Starts the packetizer thread. */
    public void start2() {
        // A second call while a thread exists does nothing, so only one worker ever drains the
        // codec.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Stops the packetizer thread. */
    public void stop() {
        if (thread != null) {
            // The worker checks its interrupt flag between dequeues, so it exits within about one
            // 100 ms dequeue timeout. The join waits at most a second, and the field is cleared
            // either way.
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Log.e("H264StreamSender", "Exception: " + e.getMessage());
            }
            thread = null;
        }
    }

    @Override
    public void run() {

        if(inputStream != null)
        {
            long duration = 0, delta;


            Log.d("H264StreamSender", "H264 packetizer started !");
            duration = System.nanoTime() / 1000000;

            //skip the data at the begin until the "mdat" box
            try
            {
                byte[] header = new byte[4];

                do
                {
                    if(Thread.interrupted())
                    {
                        break;
                    }

                    // Skips until an 'm' byte. The next three bytes then overwrite header[0..2],
                    // so the outer loop ends only once "mdat" has been read.
                    while(header[0]!='m')
                    {
                        int c = inputStream.read();
                        if (c < 0) {
                            throw new IOException("End of stream");
                        }
                        header[0] = (byte) c;
                    }

                    int size = 3;
                    int off = 0;

                    while(off < size)
                    {
                        off += readFully(header, off, size - off);
                    }
                } while(header[0]!='d' || header[1]!='a' || header[2]!='t');
            }
            catch (IOException e)
            {
                Log.e("H264StreamSender", "Couldn't skip mp4 header(io): " + e.getMessage());
                return;
            }

            // Parameter sets get the same four-byte start code as slices and are sent before any
            // slice.
            if(spsData!=null&&ppsData!=null)
            {
                int nal_len = spsData.length+4;
                byte[] sps = new byte[nal_len];
                nal_len = ppsData.length+4;
                byte[] pps = new byte[nal_len];

                pps[0] = 0;sps[0] = 0;
                pps[1] = 0;sps[1] = 0;
                pps[2] = 0;sps[2] = 0;
                pps[3] = 1;sps[3] = 1;

                System.arraycopy(spsData, 0, sps, 4, spsData.length);
                System.arraycopy(ppsData, 0, pps, 4, ppsData.length);

                Log.e("H264StreamSender", "2 H264 sendCodec size:" + (sps.length));
                HdpPluginNatives.nHdpSendCameraBuffer(cameraId, sps.length, sps);

                Log.e("H264StreamSender", "3 H264 sendCodec size:" + (pps.length));
                HdpPluginNatives.nHdpSendCameraBuffer(cameraId, pps.length, pps);

            }

            // We read NAL units from the input stream and we send them
            while(!Thread.interrupted())
            {
                duration = System.nanoTime();

                try
                {
                    sendNalUnit();
                }
                catch (IOException e)
                {
                    Log.e("H264StreamSender", "Exception: " + e.getMessage());
                    break;
                }
                delta = System.nanoTime() - duration;
                delta = delta /1000000;
            }

            Log.d("H264StreamSender", "H264 packetizer stopped !");
        } else if (codec != null) {
            Log.d("H264StreamSender", "H264 packetizer started !");
            outputBuffers = codec.getOutputBuffers();

            while (!Thread.interrupted()) {

                // Waits up to 100,000 µs (100 ms), so the interrupt check runs at least that
                // often.
                int bufferIndex = codec.dequeueOutputBuffer(bufferInfo, 100000);

                int sendSize = 0;
                if (bufferIndex >= 0) {
                    outputBuffer = outputBuffers[bufferIndex];
                    // Copies from the buffer's start for bufferInfo.size bytes into the shared
                    // frameBuffer, then releases the codec buffer before the native send.
                    outputBuffer.position(0);

                    if (bufferInfo.size <= bufferSize) {
                        outputBuffer.get(frameBuffer, 0, bufferInfo.size);
                        codec.releaseOutputBuffer(bufferIndex, false);
                        sendSize = bufferInfo.size;
                    }
                }
                else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    Log.i("H264StreamSender", "format change to" + format.toString());
                }
                else if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Refreshes the array after the codec swaps its output buffers; later indices
                    // refer to the new array.
                    outputBuffers = codec.getOutputBuffers();
                }
                else if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                } else {
                    Log.e("H264StreamSender", "sendCodec failed! bufferIndex=" + bufferIndex);
                }

                if (sendSize > 0) {
                    HdpPluginNatives.nHdpSendCameraBuffer(cameraId, sendSize, frameBuffer);
                }
            }
            Log.d("H264StreamSender", "H264 packetizer stopped !");
        }
    }

}
