/*
 * Declares a protobuf parser for one message type. It decodes from an InputStream, ByteString,
 * CodedInputStream or byte array, each with or without an ExtensionRegistryLite. The delimited
 * variants expect a length prefix before the message. The partial variant exists only for a coded
 * stream with a registry.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;

import java.io.InputStream;

public interface MessageParser<MessageType> {

    MessageType parseDelimitedFrom(InputStream input);

    MessageType parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry);

    MessageType parseFrom(ByteString data);

    MessageType parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry);

    MessageType parseFrom(CodedInputStream input);

    MessageType parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry);

    MessageType parseFrom(InputStream input);

    MessageType parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry);

    MessageType parseFrom(byte[] data);

    MessageType parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry);

    MessageType parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry);

}
