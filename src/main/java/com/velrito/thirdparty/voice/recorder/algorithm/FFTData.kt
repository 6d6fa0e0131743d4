package com.velrito.thirdparty.voice.recorder.algorithm

public class FFTData {
  // data
  public var bitspersample = 16              // wave data bit format (8bit or 16bit)
  private val SAMPLING_TOTAL = 0x2000        // use data total[SAMPLING_TOTAL]
  private val FFT_SIZE = 128                 // FFT size
  private val DIVIDE_RATIOS = 10             // 1/10 sampling
  private val SPECTROGRAM_COUNT = 31
  private val ROW_LOCAL_COUNT = 32

  // dividing
  private val LowFreqDividing = 14           // low freq dividing
  private val humanMinDividing = 2           // human min dividing
  private val humanMaxDividing = 10          // human max dividing

  private val first_fft_real = DoubleArray(FFT_SIZE)
  private val first_fft_imag = DoubleArray(FFT_SIZE)
  private val second_fft_real = DoubleArray(FFT_SIZE)
  private val second_fft_imag = DoubleArray(FFT_SIZE)

  private val real = DoubleArray(SPECTROGRAM_COUNT)
  private val imag = DoubleArray(SPECTROGRAM_COUNT)

  private val humanReal = DoubleArray(SPECTROGRAM_COUNT)
  private val humanImag = DoubleArray(SPECTROGRAM_COUNT)

  private val row_local_table = DoubleArray(ROW_LOCAL_COUNT) ////< row local table
  private var sampleratePoint: DoubleArray? = null           ////< sample rate point over a certain interval
  private var loc: IntArray? = null                          ////< FFT bin index of each dividing point

  /**
   * Expects at least DIVIDE_RATIOS*FFT_SIZE = 1280 bytes in buf, one signed byte per sample; a
   * shorter buffer throws. Returns one level per band, in 0..30.
   */
  fun spectrogram(buf : ByteArray, samplerate:Double): IntArray {
    var loc = this.loc;
    var sampleratePoint = this.sampleratePoint;

    //First FFT for low frequencies
    first_fft_real[0] = buf[0].toDouble()
    first_fft_imag[0] = 0.0
    second_fft_real[0] = buf[0].toDouble()
    second_fft_imag[0] = 0.0
    for ( i in 0 until FFT_SIZE) {
      first_fft_real[i] = buf[i].toDouble()
      first_fft_imag[i] = 0.0

      var temp = 0.0
      for ( j in 0 until DIVIDE_RATIOS) {
        temp += buf[DIVIDE_RATIOS*i+j].toDouble()
      }
      second_fft_real[i] = temp
      second_fft_imag[i] = 0.0
    }

    //fft low Frequencies
    fft(first_fft_real, first_fft_imag, FFT_SIZE)
    fft(second_fft_real, second_fft_imag, FFT_SIZE)

    // Band positions are computed once, from the samplerate of the first call; later calls with
    // another samplerate reuse the same bins.
    if( loc == null ){
      loc = IntArray(SPECTROGRAM_COUNT)
      sampleratePoint = DoubleArray(SPECTROGRAM_COUNT)
      this.loc = loc
      this.sampleratePoint = sampleratePoint

      for( i in 0 until loc.size ){
        // Log-spaced band edges from 20 up toward 20*1000, each 1000^(1/31) above the last; i=0
        // gives 20.
        sampleratePoint[i] = 20* Math.pow(Math.pow(1000.0, 1.0/SPECTROGRAM_COUNT), i.toDouble())
        // Bin width of the decimated FFT is samplerate/1280; at 8000 Hz that is 6.25 Hz, so 20 Hz
        // maps to bin 3.
        loc[i] = (sampleratePoint[i].toDouble() / (samplerate / (DIVIDE_RATIOS*FFT_SIZE))).toInt()
      }
    }

    //convert data
    for ( i in 0 until LowFreqDividing ) {
      real[i] = second_fft_real[loc[i]]
      imag[i] = second_fft_imag[loc[i]]
    }
    for ( i in LowFreqDividing until loc.size ) {
      // The undecimated FFT has bins ten times as wide, so the decimated index is divided by
      // DIVIDE_RATIOS; bands above the Nyquist bin read that bin.
      real[i] = first_fft_real[minOf(loc[i]/DIVIDE_RATIOS, FFT_SIZE/2)]
      imag[i] = first_fft_imag[minOf(loc[i]/DIVIDE_RATIOS, FFT_SIZE/2)]
    }

    //human voice
    for ( i in humanMinDividing..humanMaxDividing ) {
      humanReal[i] = second_fft_real[loc[i]]
      humanImag[i] = second_fft_imag[loc[i]]
    }

    //Step 1: produce the sequence
    row_local_table[0] = 5.0
    // Largest amplitude for a signed sample of this width, e.g. 32768 for 16 bits.
    val rate = Math.pow(2.0, (bitspersample-1).toDouble())
    // Geometric ratio so the table climbs from 5 toward rate-1 over 32 steps.
    val q = Math.pow((rate -1)/ row_local_table[0], 1.0/ROW_LOCAL_COUNT )
    for (i in 1 until ROW_LOCAL_COUNT) {
      row_local_table[i] = row_local_table[i - 1] * q
    }
    //Step 2: map each amplitude to its level in the sequence
    val levels = IntArray(SPECTROGRAM_COUNT)
    for (i in 0 until SPECTROGRAM_COUNT) {
      // Scaling by 2/FFT_SIZE turns a bin magnitude into a one-sided amplitude.
      val data = Math.hypot(real[i], imag[i])*2/FFT_SIZE
      for (j in 1 until ROW_LOCAL_COUNT) {
        // Amplitudes below 5 or above the last table entry match no interval and stay at level 0.
        if (data >= row_local_table[j - 1] && data < row_local_table[j]) {
          levels[i] = j-1;
          break
        }
      }
    }
    return levels
  }

  //fft
  private fun fft(real: DoubleArray, imag: DoubleArray, n: Int): Int {
    var x1r: Double; var x1i: Double
    var x2r: Double; var x2i: Double
    var wr: Double; var wi: Double
    var xr: Double; var xi: Double
    var M: Int; var r: Int; var tmp: Int

    M = (Math.log(n.toDouble()) / Math.log(2.0)).toInt()//M is the power to two.

    r = n / 2

    var k = r
    // Bit-reversal reorder: k walks the reversed index of i, and swapping only when i<k swaps each
    // pair once.
    for (i in 1..n - 2) {
      if (i < k) {
        xr = real[k]
        xi = imag[k]
        real[k] = real[i]
        imag[k] = imag[i]
        real[i] = xr
        imag[i] = xi
      }
      tmp = r
      while (tmp <= k) {
        k -= tmp
        tmp = tmp / 2
      }
      k += tmp
    }

    for (i in 1..M) {
      val LF = Math.pow(2.0, i.toDouble()).toInt()//2^i
      val LE = LF / 2
      var LE1 = LE
      xr = 1.0
      xi = 0.0
      // Twiddle step e^(-i*pi/LE), applied once per butterfly position within a stage.
      wr = Math.cos(Math.PI / LE.toDouble())
      wi = -Math.sin(Math.PI / LE.toDouble())
      var num = 1
      while (num <= LE1) {
        var j = num - 1
        while (j <= n - 1) {
          val ip = j + LE1
          x1r = real[ip] * xr - imag[ip] * xi
          x1i = real[ip] * xi + imag[ip] * xr
          real[ip] = real[j] - x1r
          imag[ip] = imag[j] - x1i
          real[j] = real[j] + x1r
          imag[j] = imag[j] + x1i
          j = j+LF
        }
        num += 1

        x2r = xr * wr - xi * wi
        xi = xr * wi + xi * wr
        xr = x2r
      }
    }
    return 0
    }
  }
