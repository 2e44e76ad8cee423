/**
 * Integer fixed-point helpers in which 4096 stands for 1.0, so values carry 12 fraction bits.
 * roundToInt converts to a whole number and divideFixed divides two fixed values. sqrt builds on
 * divideFixed by repeated averaging in sqrtIterate.
 */
public class FixedMath {
  public static int roundToInt(int value) {
      if (value >= 0) {
         // Adds one half before dividing, so 6144 (1.5) becomes 2 and -6144 becomes -2.
         value += 2048;
      } else {
         value -= 2048;
      }

      return value / 4096;
   }

   public static int divideFixed(int dividend, int divisor) {
      boolean negative = false;
      if (divisor == 4096) {
         return dividend;
      } else if ((divisor & 4095) == 0) {
         // A whole-number divisor skips rescaling: 8192 / 8192 becomes 8192 / 2 = 4096. A zero
         // divisor also lands here and throws ArithmeticException.
         return dividend / (divisor >> 12);
      } else {
         if (dividend < 0) {
            dividend = -dividend;
            negative = true;
         }

         if (divisor < 0) {
            divisor = -divisor;
            if (!negative) {
               negative = true;
            } else {
               negative = false;
            }
         }

         // Pre-scale large operands to avoid overflow when shifting left.
         int shift = 0;
         if (dividend > 413695) {
            shift = 3;
         }

         if (dividend > 4100095) {
            shift = 4;
         }

         if (dividend > 8257535) {
            shift = 6;
         }

         if (dividend > 32833535) {
            shift = 8;
         }

         if (dividend > 132120575) {
            shift = 10;
         }

         // bias equals 1 << shift and is added to both operands before they lose their low bits.
         if (shift > 0) {
            int bias = 2 << shift - 1;
            dividend += bias;
            divisor += bias;
         }

         // With shift 0, 6144 (1.5) / 2048 (0.5) gives (6144 << 12) / 2048 = 12288, which is 3.0.
         dividend = (dividend << 12 - shift) / (divisor >> shift);
         if (negative) {
            dividend = -dividend;
         }

         return dividend;
      }
   }

   private static int sqrtIterate(int value, int iterations) {
      if (value < 0) {
         throw new ArithmeticException("Input Error");
      } else if (value == 0) {
         return 0;
      } else {
         // Starts at (value + 1.0) / 2 and averages guess with value / guess each round; for 16384
         // (4.0) it goes 10240, then 8396, and on toward 8192 (2.0).
         int guess = value + 4096 >> 1;

         for(int i = 0; i < iterations; ++i) {
            guess = guess + divideFixed(value, guess) >> 1;
         }

         if (guess < 0) {
            throw new ArithmeticException("Overflow");
         } else {
            return guess;
         }
      }
   }

   public static int sqrt(int value) {
      byte iterations = 8;
      // Inputs above 100.0 and above 1000.0 get more rounds, since the starting guess lies further
      // from the root.
      if (value > 409600) {
         iterations = 12;
      }

      if (value > 4096000) {
         iterations = 16;
      }

      return sqrtIterate(value, iterations);
   }
}
