/*
 * Checks that FacadeRegistry looks a facade up in its own table first and asks the fallback
 * registry only when none is set there, throwing IllegalStateException when neither has one. The
 * registry is static, so it is cleared after each test.
 */
package nl.garrivan.core.facade;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FacadeRegistryTest
{
  interface IGreeter extends IFacade
  {
    String greet();
  }

  interface IUnknown extends IFacade
  {
  }

  private static final IGreeter LOCAL = () -> "local";
  private static final IGreeter FALLBACK = () -> "fallback";

  @AfterEach
  void clear()
  {
    FacadeRegistry.clear();
  }

  @Test
  void localFacadeWinsOverFallback()
  {
    FacadeRegistry.setFallbackRegistry(new IFacadeRegistry()
    {
      @Override
      public <T extends IFacade> T get(Class<T> clazz)
      {
        // Answers only for IGreeter; the null for other types is what makes FacadeRegistry throw
        // for IUnknown.
        return clazz == IGreeter.class ? clazz.cast(FALLBACK) : null;
      }
    });
    assertSame(FALLBACK, FacadeRegistry.get(IGreeter.class));
    FacadeRegistry.set(IGreeter.class, LOCAL);
    assertSame(LOCAL, FacadeRegistry.get(IGreeter.class));
    assertThrows(IllegalStateException.class, () -> FacadeRegistry.get(IUnknown.class));

    // clear removes the fallback as well as the local entries, so IGreeter is no longer found.
    FacadeRegistry.clear();
    assertThrows(IllegalStateException.class, () -> FacadeRegistry.get(IGreeter.class));
  }
}
