/*
 * Holds one broiler farm visit in a form ready for upload, where single readings are text and the
 * lists of feeds, weights, photos, findings and medications are kept as lists. convertToUpload
 * fills an existing instance in place from a Broiler. It turns the complaint flag into "YES" or
 * "NO" and the other single values into text with toString. After copying, it empties the breed
 * weight list when every entry weighs zero, so a visit with no weights entered uploads an empty
 * list.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable

/**
 * Every property has a default (empty strings, empty lists, and "NO" for the complaint), so an
 * instance can be built with no arguments and then filled by convertToUpload.
 */
data class BroilerUpload (
    var dateOfVisit: String = "",
    var hasComplaint: String = "NO",
    var natureOfComplaint: String = "",
    var windSpeed: String = "",
    var relativeHumidity: String = "",
    var waterFlow: String = "",
    var temperature: String = "",

    var feeds: ArrayList<Feed> = arrayListOf(),

    var flockUniformity: String = "",
    var ageOfFlocks: String = "",
    var breedWeights: ArrayList<BreedWeight> = arrayListOf(),
    var bodyWeight: String = "",
    var cumulativeFeedIntake: String = "",
    var feedIntake: String = "",
    var fcr: String = "",
    var fecalScore: String = "",

    var fecalType: String = "",
    var fecalPhotos: ArrayList<Photo> = arrayListOf(),

    var mortality: ArrayList<Mortality> = arrayListOf(),
    var mortalityPhotos: ArrayList<Photo> = arrayListOf(),
    var culling: ArrayList<Culling> = arrayListOf(),
    var cullingPhotos: ArrayList<Photo> = arrayListOf(),
    var pmFindings: ArrayList<PostMortem> = arrayListOf(),
    var pmFindingsPhotos: ArrayList<Photo> = arrayListOf(),
    var cases: ArrayList<Case> = arrayListOf(),
    var samplings: ArrayList<Sampling> = arrayListOf(),
    var medications: ArrayList<Medication> = arrayListOf(),

    var observation: String = "",
    var actionPlan: String = "",
    var prescription: String = "",
    var generalPhotos: ArrayList<Photo> = arrayListOf()
): Serializable {

    /**
     * Overwrites every property of this object from broiler, so values set earlier are lost.
     */
    fun convertToUpload(broiler: Broiler) {
        this.dateOfVisit = broiler.dateOfVisit
        // Gives the same "YES"/"NO" text as the default for hasComplaint.
        this.hasComplaint = if (broiler.hasComplaint) "YES" else "NO"
        this.natureOfComplaint = broiler.natureOfComplaint
        this.windSpeed = broiler.windSpeed.toString()
        this.relativeHumidity = broiler.relativeHumidity.toString()
        this.waterFlow = broiler.waterFlow.toString()
        this.temperature = broiler.temperature.toString()

        // The list properties take the list objects that broiler returns rather than copies, so
        // later changes to them, including the clear below, are made to those shared lists.
        this.feeds = broiler.feeds

        this.flockUniformity = broiler.flockUniformity
        this.ageOfFlocks = broiler.ageOfFlocks.toString()
        this.breedWeights = broiler.breedWeights
        this.bodyWeight = broiler.bodyWeight.toString()
        this.cumulativeFeedIntake = broiler.cumulativeFeedIntake.toString()
        this.feedIntake = broiler.feedIntake.toString()
        this.fcr = broiler.fcr.toString()
        this.fecalScore = broiler.fecalScore.toString()

        this.fecalType = broiler.fecalType
        this.fecalPhotos = broiler.fecalPhotos

        this.mortality = broiler.mortality
        this.mortalityPhotos = broiler.mortalityPhotos
        this.culling = broiler.culling
        this.cullingPhotos = broiler.cullingPhotos
        this.pmFindings = broiler.pmFindings
        this.pmFindingsPhotos = broiler.pmFindingsPhotos
        this.cases = broiler.cases
        this.samplings = broiler.samplings
        this.medications = broiler.medications

        this.observation = broiler.observation
        this.actionPlan = broiler.actionPlan
        this.prescription = broiler.prescription
        this.generalPhotos = broiler.generalPhotos

        // Drop the breed weights entirely when none of them was filled in
        if (breedWeights.isNotEmpty()) {
            // For example, weights 0, 0 clear the list, while 0, 5 keep both entries. An empty
            // list skips this check entirely. Any nonzero weight, including a negative one, counts
            // as filled in.
            var isAllZero = true
            for (breedWeight in breedWeights) {
                if (breedWeight.weight != 0) {
                    isAllZero = false
                }
            }
            if (isAllZero) {
                breedWeights.clear()
            }
        }
    }
}
