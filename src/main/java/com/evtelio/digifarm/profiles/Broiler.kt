/*
 * Holds one broiler farm visit as a mutable data class with a default for every property, so
 * Broiler() gives an empty form. convertFromUpload fills an existing instance from a
 * BroilerUpload, whose scalar values arrive as text, together with the House and Cycle the visit
 * belongs to. Text is parsed into the numeric fields there, while list fields are taken over as
 * they are. Being Serializable, the whole record, lists included, can be serialized as long as its
 * element types allow it.
 */
package com.evtelio.digifarm.profiles

import java.io.Serializable
import java.util.ArrayList

data class Broiler (
        var userId: Int = 0,
        var id: Int = 0,
        var houseId: Int = 0,
        var cycleId: Int = 0,
        var population: Int = 0, //from cycle
        var intakeDate: String = "0000-00-00", //from cycle
        var dateOfVisit: String = "",
        var hasComplaint: Boolean = false,
        var natureOfComplaint: String = "",
        var windSpeed: Double = 0.0,
        var relativeHumidity: Int = 0,
        var waterFlow: Double = 0.0,
        var temperature: Double = 0.0,
        var feeds: ArrayList<Feed> = ArrayList(),
        var flockUniformity: String = "",
        var ageOfFlocks: Int = 0,
        var breedWeights: ArrayList<BreedWeight> = ArrayList(),
        var bodyWeight: Int = 0,
        var cumulativeFeedIntake: Int = 0,
        var feedIntake: Double = 0.0,
        var fcr: Double = 0.0, //feed conversion ratio
        var fecalScore: Int = 0, //Fecal Droppings Score
        var fecalType: String ="",
        var fecalPhotos: ArrayList<Photo> = ArrayList(),
        var mortality: ArrayList<Mortality> = ArrayList(),
        var mortalityPhotos: ArrayList<Photo> = ArrayList(),
        var culling: ArrayList<Culling> = ArrayList(),
        var cullingPhotos: ArrayList<Photo> = ArrayList(),
        var pmFindings: ArrayList<PostMortem> = ArrayList(),
        var pmFindingsPhotos: ArrayList<Photo> = ArrayList(),
        var cases: ArrayList<Case> = ArrayList(),
        var samplings: ArrayList<Sampling> = ArrayList(),
        var medications: ArrayList<Medication> = ArrayList(),
        var observation: String = "",
        var actionPlan: String = "",
        var prescription: String ="",
        var generalPhotos: ArrayList<Photo> = ArrayList(),
        var draftRemark: String = ""
) : Serializable, Form {
    // Copies an upload into this form. userId, id and draftRemark are not touched and keep their
    // current values. The house and cycle supply the ids, population and intake date. A blank
    // number reads as 0, which the form shows as an empty field again.
    fun convertFromUpload(uploadBroiler: BroilerUpload, cycle: Cycle, house: House){
        // The ids come from the house and cycle objects, not from the upload, so the form points
        // at whatever house and cycle the caller passes.
        this.houseId = house.id
        this.cycleId = cycle.id
        // Population and intake date are always taken from the cycle, replacing anything the form
        // held before.
        this.population = cycle.population//from cycle
        this.intakeDate = cycle.intakeDate //from cycle
        this.dateOfVisit = uploadBroiler.dateOfVisit
        // The match is exact and case-sensitive: only "YES" sets true, while "yes", "Y" or an
        // empty string give false.
        this.hasComplaint = uploadBroiler.hasComplaint.equals("YES")
        this.natureOfComplaint = uploadBroiler.natureOfComplaint
        // ifEmpty only replaces "", so a value of spaces or other non-numeric text throws
        // NumberFormatException and stops the copy partway, with the earlier fields already
        // overwritten.
        this.windSpeed = uploadBroiler.windSpeed.ifEmpty { "0" }.toDouble()
        // Parsing as Double first accepts decimal text, and toInt then truncates toward zero, so
        // "65.7" becomes 65.
        this.relativeHumidity = uploadBroiler.relativeHumidity.ifEmpty { "0" }.toDouble().toInt()
        this.waterFlow = uploadBroiler.waterFlow.ifEmpty { "0" }.toDouble()
        this.temperature = uploadBroiler.temperature.ifEmpty { "0" }.toDouble()
        // The list object the upload returns is stored without being copied here.
        this.feeds = uploadBroiler.feeds
        this.flockUniformity = uploadBroiler.flockUniformity
        // Unlike bodyWeight, this is parsed straight to Int, so decimal text such as "21.0" throws
        // instead of being truncated. fecalScore below behaves the same way.
        this.ageOfFlocks = uploadBroiler.ageOfFlocks.ifEmpty { "0" }.toInt()
        this.breedWeights = uploadBroiler.breedWeights
        // "1850.9" becomes 1850 after the Double-to-Int truncation.
        this.bodyWeight = uploadBroiler.bodyWeight.ifEmpty { "0" }.toDouble().toInt()
        this.cumulativeFeedIntake = uploadBroiler.cumulativeFeedIntake.ifEmpty { "0" }.toDouble().toInt()
        this.feedIntake = uploadBroiler.feedIntake.ifEmpty { "0" }.toDouble()
        this.fcr =uploadBroiler.fcr.ifEmpty { "0" }.toDouble() //feed conversion ratio
        this.fecalScore = uploadBroiler.fecalScore.ifEmpty { "0" }.toInt() //Fecal Droppings Score
        this.fecalType = uploadBroiler.fecalType
        this.fecalPhotos = uploadBroiler.fecalPhotos
        this.mortality = uploadBroiler.mortality
        this.mortalityPhotos = uploadBroiler.mortalityPhotos
        this.culling = uploadBroiler.culling
        this.cullingPhotos = uploadBroiler.cullingPhotos
        this.pmFindings = uploadBroiler.pmFindings
        this.pmFindingsPhotos = uploadBroiler.pmFindingsPhotos
        this.cases = uploadBroiler.cases
        this.samplings = uploadBroiler.samplings
        this.medications = uploadBroiler.medications
        this.observation = uploadBroiler.observation
        this.actionPlan = uploadBroiler.actionPlan
        this.prescription = uploadBroiler.prescription
        this.generalPhotos = uploadBroiler.generalPhotos
    }
}
