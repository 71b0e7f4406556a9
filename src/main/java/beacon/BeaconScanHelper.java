package beacon;

/**
 * The nearby-users screen's beacon scan helper. The screen keeps one but calls nothing on it: the
 * scanning itself runs through BeaconApiHelper (the presenter) and BeaconAlarmReceiver.
 */
public class BeaconScanHelper {
}
