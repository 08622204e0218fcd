/*
 * Pairs the inherited filter lists with the fastjson SerializeWriter that receives the output. The
 * writer is fixed when the object is built.
 */
package unnamed;

import com.alibaba.fastjson.serializer.SerializeWriter;

/**
 * The serializer state that filters and handlers see: its own filter lists and the writer its
 * output goes to.
 */
public class SerializeConfig extends SerializeFilters {
    public final SerializeWriter out;

    public SerializeConfig(SerializeWriter out) {
        this.out = out;
    }
}
