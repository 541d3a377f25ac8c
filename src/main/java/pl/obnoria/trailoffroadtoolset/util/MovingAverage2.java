/*
 * Computes a normalized, beta-weighted average of rollsGyro, seeded with the mean of elements 0 to
 * startindex. The array needs at least startindex+numberOfDays elements.
 */
package pl.obnoria.trailoffroadtoolset.util;

public class MovingAverage2 {


  public static double ema(int numberOfDays, float[] rollsGyro, int startindex, double beta) {


        double denominator = 0;
        double numerator = 0;
        double average = 0;



        for (int index = 0; index <= startindex; index++) {
            average += rollsGyro[index];
        }

        average = average / (startindex + 1);


        // With numberOfDays 3, startindex 1 and beta 0.5, index 3 weighs 1, index 2 weighs 0.5 and
        // the seed weighs 0.0625, and the total is divided by 1.5625.
        for (int index = (startindex + numberOfDays - 1); index > startindex; index--) {
            double value = rollsGyro[index];
            numerator += value * Math.pow(beta, startindex + numberOfDays - index - 1);
            denominator += Math.pow(beta, startindex + numberOfDays - index - 1);
        }


        numerator += Math.pow(beta, (numberOfDays + startindex)) * average;
        denominator += Math.pow(beta, numberOfDays + startindex);

        return (numerator / denominator);

    }

}
