/*
 * Assembles a fragmented MP4 (ISO base media) file in memory from box objects and writes it to
 * disk. A second routine parses an H.264 sequence parameter set from hex and prints two timing
 * fields. main runs only the MP4 path: createMP4ISO builds a file-type box, a movie box holding
 * the tracks from createVideoTrack and createAudioTrack, and a fragment from
 * createMovieFragmentBox, then joins their build() outputs. The methods share no state and each
 * returns a fresh box tree, so only the byte order chosen in createMP4ISO fixes the file layout.
 */
import com.nordara.media.muxer.codecs.video.h264.parser.SeqParameterSet;
import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.containers.mp4.iso.FileTypeBox;
import com.nordara.media.muxer.containers.mp4.iso.flags.TFRunFlags;
import com.nordara.media.muxer.containers.mp4.iso.moof.MovieFragmentBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.MovieFragmentHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackFragmentBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackFragmentDecodeTimeBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackFragmentHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackRunBox;
import com.nordara.media.muxer.containers.mp4.iso.moof.track.TrackRunSample;
import com.nordara.media.muxer.containers.mp4.iso.moov.HandlerReferenceBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaExtendsHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaInformationBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MovieBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MovieExtendsBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MovieHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.SampleTableBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.SoundMediaHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.TrackBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.TrackExtendsBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.TrackHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.VideoMediaHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.data.DataInformationBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.data.DataReferenceBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.data.DataReferenceURLBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.editbox.EditBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.editbox.EditListBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.editbox.EditListEntry;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.ChunkOffsetBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.DecodingTimeToSampleBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleDescriptionBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleSizeBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleToChunkBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.codec.RawCodecBox;
import com.nordara.media.muxer.containers.mp4.iso.samples.AudioSampleEntry;
import com.nordara.media.muxer.containers.mp4.iso.samples.VideoSampleEntry;
import com.nordara.utilities.bytes.ByteUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Main {

	/**
	 * Runs only the MP4 writer; readSPSNal is reached only if called explicitly.
	 */
	public static void main(String[] args) {

		createMP4ISO();
	}

	/**
	 * Decodes a fixed hex string, echoes it as hex, then parses it as a sequence parameter set and
	 * prints its VUI time_scale and num_units_in_tick.
	 */
	public static void readSPSNal() {

		byte[] data = ByteUtilities
				.hexStringToByteArray("6742C01F95A03C045FB840000003004000000F03682211A8010004682211A801000468CE3C80");

		ByteUtilities.printByteArrayAsHEX(data);

		System.out.println(" ");
		System.out.println(" ");

		try {
			// A parse failure surfaces as IOException, which is printed below rather than
			// rethrown, so the method always returns normally.
			SeqParameterSet sequence = SeqParameterSet.read(data);

			System.out.println("sequence.vuiParams.time_scale: " + sequence.vuiParams.time_scale);
			System.out.println("sequence.vuiParams.num_units_in_tick: " + sequence.vuiParams.num_units_in_tick);

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Serializes three top-level boxes and writes them as one file; any write failure is printed
	 * and swallowed, so callers never see an exception.
	 */
	public static void createMP4ISO() {

		FileTypeBox fileTypeBox = new FileTypeBox();

		// Each build() yields the complete byte form of its box tree, so the three arrays can
		// simply be concatenated.
		byte[] fileTypeByte = fileTypeBox.build();

		// The movie header and the extends header both receive 1000. The two TrackExtendsBox
		// entries take 1 and 2 as first argument, the same values the fragment's
		// TrackFragmentHeaderBox entries carry as second argument.
		MovieBox movieBox = new MovieBox(new MovieHeaderBox(1000, 0, 3),
				new MovieExtendsBox(new MediaExtendsHeaderBox(1000), new TrackExtendsBox(1, 1, 0, 0, 0),
						new TrackExtendsBox(2, 1, 0, 0, 0)),
				createVideoTrack(), createAudioTrack());

		byte[] movieBoxByte = movieBox.build();

		// Built after the movie box, but it depends on none of its output; the two trees are
		// independent.
		byte[] moveFragmentByte = createMovieFragmentBox().build();

		// Capacity is exactly the sum of the three lengths. For example, 32 + 700 + 200 gives 932,
		// so buffer.array() below returns every written byte with no unused tail.
		ByteBuffer buffer = ByteBuffer
				.allocate(fileTypeByte.length + movieBoxByte.length + moveFragmentByte.length);

		// The put order sets the file order: file-type box first, then movie box, then fragment,
		// as ISO base media readers expect.
		buffer.put(fileTypeByte);
		buffer.put(movieBoxByte);
		buffer.put(moveFragmentByte);

		// try-with-resources closes the stream even when write throws.
		try (OutputStream os = new FileOutputStream(new File("H:\\test19.mp4"))) {
			os.write(buffer.array());

			System.out.println("Successfully byte inserted");

		} catch (Exception e) {
			// Only the exception's toString is printed; no stack trace and no rethrow.
			System.out.println("Exception: " + e);
		}
	}

	/**
	 * Builds one fragment with one track fragment per track. Video gets a single-sample run and
	 * audio a two-sample run, and both start at decode time 0.
	 */
	public static MovieFragmentBox createMovieFragmentBox() {

		// The video sample uses the four-argument TrackRunSample constructor, while the audio
		// samples below use the three-argument one, matching the different flag sets passed to
		// their TrackRunBox.
		TrackRunSample sample1 = new TrackRunSample(1020, 40219, 2048, 0);

		ArrayList<TrackRunSample> samples1 = new ArrayList<TrackRunSample>();
		samples1.add(sample1);

		TrackRunSample sample2 = new TrackRunSample(1024, 417, 512);
		TrackRunSample sample3 = new TrackRunSample(1024, 476, 512);

		ArrayList<TrackRunSample> samples2 = new ArrayList<TrackRunSample>();
		samples2.add(sample2);
		samples2.add(sample3);

		// Track fragment order is video then audio, the same order as the tracks in the movie box.
		// Both runs receive the same 40403.
		return new MovieFragmentBox(new MovieFragmentHeaderBox(511),
				new TrackFragmentBox(new TrackFragmentHeaderBox(8192, 1), new TrackFragmentDecodeTimeBox(0L),
						new TrackRunBox(TFRunFlags.DEFAULT_VIDEO_BOX_FLAG, 40403, samples1)),
				new TrackFragmentBox(new TrackFragmentHeaderBox(8192, 2), new TrackFragmentDecodeTimeBox(0L),
						new TrackRunBox(TFRunFlags.DEFAULT_AUDIO_B0X_FLAG, 40403, samples2)));
	}

	/**
	 * Builds the video track: an avc1 sample entry carrying a raw avcC payload, empty sample
	 * tables, a data reference, a vide handler and an edit list. The samples themselves are
	 * described only by the fragment's track run.
	 */
	public static TrackBox createVideoTrack() {

		// 1280 and 720 here match the last two TrackHeaderBox arguments further down.
		VideoSampleEntry videoSampleEntry = new VideoSampleEntry("avc1", 1, 1280, 720);
		videoSampleEntry.addEntry(new RawCodecBox("avcC", ByteUtilities
				.hexStringToByteArray("0164001FFFE100176764001FACD9405005BA1000003E90000EA608F183196001000468EFBCB0")));

		// The sample table boxes all get 0, so no per-sample data lives in the movie box.
		SampleDescriptionBox sampleDescriptionBox = new SampleDescriptionBox(0, videoSampleEntry);
		DecodingTimeToSampleBox decodingTimeToSampleBox = new DecodingTimeToSampleBox(0);
		SampleToChunkBox sampleToChunkBox = new SampleToChunkBox(0);
		SampleSizeBox sampleSizeBox = new SampleSizeBox(0);
		ChunkOffsetBox chunkOffsetBox = new ChunkOffsetBox(0);

		SampleTableBox sampleTableBox = new SampleTableBox(sampleDescriptionBox, decodingTimeToSampleBox,
				sampleToChunkBox, sampleSizeBox, chunkOffsetBox);

		DataReferenceURLBox dataReferenceURLBox = new DataReferenceURLBox(1);
		ArrayList<AbstractBox> dataReferenceBoxes = new ArrayList<AbstractBox>();
		dataReferenceBoxes.add(dataReferenceURLBox);

		// The reference list holds exactly one URL box.
		DataReferenceBox dataReferenceBox = new DataReferenceBox(0, dataReferenceBoxes);
		DataInformationBox dataInformationBox = new DataInformationBox(dataReferenceBox);

		VideoMediaHeaderBox videoMediaHeaderBox = new VideoMediaHeaderBox(1);
		MediaInformationBox mediaInformationBox = new MediaInformationBox(videoMediaHeaderBox, dataInformationBox,
				sampleTableBox);

		// The vide handler is paired with VideoMediaHeaderBox above; the audio track pairs soun
		// with SoundMediaHeaderBox.
		HandlerReferenceBox handlerReferenceBox = new HandlerReferenceBox("vide", "VideoHandler");
		// The video media timescale is 30000, unlike the movie header's 1000.
		MediaHeaderBox mediaHeaderBox = new MediaHeaderBox(30000, 0, "und");

		MediaBox mediaBox = new MediaBox(mediaHeaderBox, handlerReferenceBox, mediaInformationBox);
		mediaBox.setStartByte(1);

		// Both tracks use an identical edit list entry.
		EditBox editBox = new EditBox(new EditListBox(new EditListEntry(0, 0, 1.0)));

		TrackHeaderBox trackHeaderBox = new TrackHeaderBox(3, 1, 0, 1280, 720);

		return new TrackBox(trackHeaderBox, editBox, mediaBox);
	}

	/**
	 * Builds the audio track the same way as the video track. It uses an mp4a entry with an esds
	 * payload, a soun handler and a media timescale of 44100, equal to the last AudioSampleEntry
	 * argument.
	 */
	public static TrackBox createAudioTrack() {

		AudioSampleEntry audioSampleEntry = new AudioSampleEntry("mp4a", 1, 2, 16, 44100);
		RawCodecBox esds = new RawCodecBox("esds");

		// The esds payload is fed in five appendData calls in this order; reordering the calls
		// changes the payload.
		esds.appendData(ByteUtilities.hexStringToByteArray("0000000003"));
		esds.appendData(ByteUtilities.hexStringToByteArray("00020004"));
		esds.appendData(ByteUtilities.hexStringToByteArray("40150000000000FA000000000005"));
		esds.appendData(ByteUtilities.hexStringToByteArray("1210"));
		esds.appendData(ByteUtilities.hexStringToByteArray("060102"));

		// The esds box must be added after all appends so the entry holds the full payload.
		audioSampleEntry.addEntry(esds);

		SampleDescriptionBox sampleDescriptionBox = new SampleDescriptionBox(0, audioSampleEntry);
		DecodingTimeToSampleBox decodingTimeToSampleBox = new DecodingTimeToSampleBox(0);
		SampleToChunkBox sampleToChunkBox = new SampleToChunkBox(0);
		SampleSizeBox sampleSizeBox = new SampleSizeBox(0);
		ChunkOffsetBox chunkOffsetBox = new ChunkOffsetBox(0);

		SampleTableBox sampleTableBox = new SampleTableBox(sampleDescriptionBox, decodingTimeToSampleBox,
				sampleToChunkBox, sampleSizeBox, chunkOffsetBox);

		// Passes 0 where the video track's URL box passes 1; the remaining data reference setup is
		// identical.
		DataReferenceURLBox dataReferenceURLBox = new DataReferenceURLBox(0);
		ArrayList<AbstractBox> dataReferenceBoxes = new ArrayList<AbstractBox>();
		dataReferenceBoxes.add(dataReferenceURLBox);

		DataReferenceBox dataReferenceBox = new DataReferenceBox(0, dataReferenceBoxes);
		DataInformationBox dataInformationBox = new DataInformationBox(dataReferenceBox);

		SoundMediaHeaderBox soundMediaHeaderBox = new SoundMediaHeaderBox(0);
		MediaInformationBox mediaInformationBox = new MediaInformationBox(soundMediaHeaderBox, dataInformationBox,
				sampleTableBox);

		HandlerReferenceBox handlerReferenceBox = new HandlerReferenceBox("soun", "AudioHandler");
		MediaHeaderBox mediaHeaderBox = new MediaHeaderBox(44100, 0, "und");

		MediaBox mediaBox = new MediaBox(mediaHeaderBox, handlerReferenceBox, mediaInformationBox);
		mediaBox.setStartByte(1);

		EditBox editBox = new EditBox(new EditListBox(new EditListEntry(0, 0, 1.0)));

		// Width and height are 0, where the video track header gets 1280 and 720.
		TrackHeaderBox trackHeaderBox = new TrackHeaderBox(2, 1, 0, 0, 0);

		return new TrackBox(trackHeaderBox, editBox, mediaBox);
	}

}
