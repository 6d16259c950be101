/*
 * Holds one codec's module name, encoder name, media type and decode/encode flags. The constructor
 * fixes all of them, and after that they are only read, with toString joining them into one
 * pipe-separated line.
 */
package com.nordara.storm.models;

public class
CodecInfo
{

    private boolean decodingEnabled;
    private boolean encodingEnabled;

    private String codecName;
    private String encoderName;
    private CodecType type;

    public
    CodecInfo(String module, String name, CodecType type, boolean decoding, boolean encoding)
    {
        // These defaults are overwritten a few lines below, so the flags always end up equal to
        // the decoding and encoding arguments.
        decodingEnabled = false;
        encodingEnabled = false;

        // The module argument is stored as codecName and the name argument as encoderName.
        codecName = module;
        encoderName = name;
        this.type = type;
        decodingEnabled = decoding;
        encodingEnabled = encoding;
    }

    public String
    getCodecName()
    {
        return codecName;
    }

    public String
    getEncoderName()
    {
        return encoderName;
    }

    public CodecType
    getCodecType()
    {
        return type;
    }

    public boolean
    isEncodingEnabled()
    {
        return encodingEnabled;
    }

    public boolean
    isDecodingEnabled()
    {
        return decodingEnabled;
    }

    @Override
    public String
    toString()
    {
        return "codecName: " + codecName + " | encoderName: " + encoderName + " | type: " + type + " | decoding: " + decodingEnabled + " | encoding: " + encodingEnabled;
    }
}
