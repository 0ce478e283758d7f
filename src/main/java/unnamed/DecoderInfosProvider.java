/*
 * Implements the decoder lookup interface by passing the string and both flags unchanged to l.b.
 */
package unnamed;

import java.util.List;

public final class DecoderInfosProvider implements com.applovin.exoplayer2.f.k {
    @Override
    public final List getDecoderInfos(String str, boolean z, boolean z2) throws com.applovin.exoplayer2.f.l.b_2 {
        return com.applovin.exoplayer2.f.l.b(str, z, z2);
    }
}
