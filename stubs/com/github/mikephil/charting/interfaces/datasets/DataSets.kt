// Stand-in for MPAndroidChart's data set interfaces, which no registry serves. The stand-in's only
// implementations are LineDataSet and BarDataSet in charting.data.
package com.github.mikephil.charting.interfaces.datasets

interface ILineDataSet

interface IBarDataSet
