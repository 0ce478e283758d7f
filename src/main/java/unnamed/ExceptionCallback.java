/*
 * Implements the invoke callback of p.a_2 by carrying a stored exception and alias into one of
 * four static methods on a_2, chosen by kind: 0 calls K, 1 calls o, 2 calls T and any other value
 * calls x. Each receives the alias, the error and the event cast to b_2, so an event of another
 * type throws ClassCastException.
 */
package unnamed;

public final class ExceptionCallback implements com.applovin.exoplayer2.l.p.a_2 {
   public final int kind;
   public final com.applovin.exoplayer2.a.b_2.a_2 alias;
   public final Exception error;

   public ExceptionCallback(com.applovin.exoplayer2.a.b_2.a_2 alias, Exception error, int kind) {
      this.kind = kind;
      this.alias = alias;
      this.error = error;
   }

   @Override
   public final void invoke(Object playerEvent) {
      switch (this.kind) {
         case 0:
            com.applovin.exoplayer2.a.a_2.K(this.alias, this.error, (com.applovin.exoplayer2.a.b_2)playerEvent);
            return;
         case 1:
            com.applovin.exoplayer2.a.a_2.o(this.alias, this.error, (com.applovin.exoplayer2.a.b_2)playerEvent);
            return;
         case 2:
            com.applovin.exoplayer2.a.a_2.T(this.alias, this.error, (com.applovin.exoplayer2.a.b_2)playerEvent);
            return;
         default:
            com.applovin.exoplayer2.a.a_2.x(this.alias, this.error, (com.applovin.exoplayer2.a.b_2)playerEvent);
      }
   }
}
