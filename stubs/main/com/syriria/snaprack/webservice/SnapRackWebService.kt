// Stand-in for the SnapRack web service (the /api/... server the app posts to): a small local HTTP server on the port
// of the snaprack.webOrigin setting. It resolves the bearer token through the Auth stand-in and reads and writes the
// Firestore stand-in's store, so what it writes shows up in the app's listeners. Barcodes are read with ZXing and
// invoice PDFs written with PDFBox; there is no geocoder and no photo analyser here.
package com.syriria.snaprack.webservice

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONArray
import org.json.JSONObject

object SnapRackWebService {
    private const val PDF_PATH = "/api/invoices/pdf/"
    private val FIELD_NAMES = listOf("name", "line1", "city", "state", "postalCode", "country")
    private val pdfs = ConcurrentHashMap<String, ByteArray>()
    private var server: HttpServer? = null

    /** Starts the server once, on the port of the snaprack.webOrigin setting, with daemon threads. */
    @Synchronized
    fun ensureStarted() {
        if (server != null) return
        val port = URI(System.getProperty("snaprack.webOrigin") ?: return).port
        val created = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        created.createContext("/", ::handle)
        created.executor = Executors.newCachedThreadPool { task -> Thread(task, "snaprack-web").apply { isDaemon = true } }
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread { created.start() }.apply { isDaemon = true; start(); join() }
        server = created
    }

    private class Failure(val status: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        try {
            if (exchange.requestMethod == "GET" && path.startsWith(PDF_PATH)) {
                val pdf = pdfs[path.removePrefix(PDF_PATH).removeSuffix(".pdf")] ?: throw Failure(404, "No such invoice PDF.")
                return send(exchange, 200, "application/pdf", pdf)
            }
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val user = FirebaseAuth.getUserForIdToken(token)
                ?: throw Failure(401, if (token.isNullOrEmpty()) "A Firebase ID token is required." else "The Firebase ID token is not valid.")
            val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val response = when (path) {
                "/api/locations/analyze" -> analyzeLocations(user, request)
                "/api/locations/import" -> importLocations(user, request)
                "/api/locations/enrich" -> JSONObject().put("location", trimmed(request.getJSONObject("location")))
                "/api/items/analyze" -> analyzeItemImage(user, request)
                "/api/items/import" -> importItems(user, request)
                "/api/invoices/output" -> outputInvoice(exchange, request)
                else -> throw Failure(404, "No such endpoint: $path")
            }
            send(exchange, 200, "application/json", response.toString().toByteArray())
        } catch (e: Exception) {
            val message = JSONObject().put("error", e.message ?: e.javaClass.simpleName).toString()
            send(exchange, (e as? Failure)?.status ?: 400, "application/json", message.toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun store(): FirebaseFirestore = FirebaseFirestore.getInstance(FirebaseApp.getInstance())

    /** The user's active company (id, name) as the app reads it from profiles/{uid}. */
    private fun company(user: FirebaseUser): Pair<String?, String?> {
        val profile = store().collection("profiles").document(user.uid).get().result
        return profile.getString("activeCompanyId")?.takeIf { it.isNotBlank() } to profile.getString("activeCompanyName")
    }

    private fun companyDocuments(collection: String, companyId: String?) =
        if (companyId == null) emptyList() else store().collection(collection).whereEqualTo("companyId", companyId).get().result.documents

    private fun existingNames(collection: String, companyId: String?): MutableSet<String> =
        companyDocuments(collection, companyId).mapNotNull { it.getString("name")?.trim()?.lowercase() }.toMutableSet()

    private fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else optString(key)

    private fun analyzeLocations(user: FirebaseUser, request: JSONObject): JSONObject {
        val fromFile = request.has("fileBase64")
        val text = if (!fromFile) request.optString("text") else when (val type = request.optString("mimeType")) {
            "text/csv", "text/plain" -> Base64.getDecoder().decode(request.getString("fileBase64")).toString(Charsets.UTF_8)
            else -> throw Failure(415, "Files of type \"$type\" can't be read here; send a CSV or plain-text file.")
        }
        val headerNames = FIELD_NAMES.map { it.lowercase() }
        val locations = text.lines().map { line -> line.split(",").map { it.trim() } }
            .filter { fields -> fields[0].isNotEmpty() && !fields.all { it.lowercase() in headerNames } }
            .map { fields ->
                val value = { index: Int -> fields.getOrNull(index).orEmpty() }
                JSONObject().put("name", value(0)).put(
                    "address",
                    JSONObject().put("line1", value(1)).put("city", value(2)).put("state", value(3))
                        .put("postalCode", value(4)).put("country", value(5)),
                )
            }
        val (companyId, companyName) = company(user)
        val existing = existingNames("trackedLocations", companyId)
        val duplicates = locations.count { it.getString("name").lowercase() in existing }
        val source = if (fromFile) "file \"${request.optString("fileName")}\"" else "the text"
        val comments = if (locations.isEmpty()) {
            "No usable location lines were found in $source: give one location per line as " +
                FIELD_NAMES.joinToString(", ") + "."
        } else {
            "Read ${locations.size} location(s) from $source; $duplicates already exist in " +
                "${companyName ?: "the active company"}. Addresses were not geocoded."
        }
        return JSONObject()
            .put("locations", JSONArray(locations))
            .put(
                "analysisDetails",
                JSONObject().put("sourceType", if (fromFile) "file" else "text")
                    .put("processedAt", Instant.now().toString())
                    .put("extractedRecordCount", locations.size)
                    .put("geocodedCount", 0)
                    .put("duplicateCandidateCount", duplicates)
                    .put("comments", comments),
            )
    }

    /** Writes the drafts whose names are new to the company (case-insensitive); returns created, skipped and their names. */
    private fun importNew(
        user: FirebaseUser,
        drafts: JSONArray,
        collection: String,
        fields: (JSONObject, String, String?) -> Map<String, Any?>,
    ): Triple<Int, Int, List<String>> {
        val (companyId, companyName) = company(user)
        if (companyId == null) throw Failure(409, "An active company is required before editing records.")
        val existing = existingNames(collection, companyId)
        val skipped = mutableListOf<String>()
        var created = 0
        for (index in 0 until drafts.length()) {
            val draft = drafts.getJSONObject(index)
            val name = draft.getString("name")
            if (!existing.add(name.trim().lowercase())) {
                skipped.add(name)
                continue
            }
            store().collection(collection).document().set(fields(draft, companyId, companyName)).result
            created++
        }
        return Triple(created, skipped.size, skipped)
    }

    private fun importLocations(user: FirebaseUser, request: JSONObject): JSONObject {
        val (created, skippedCount, skipped) = importNew(user, request.getJSONArray("locations"), "trackedLocations") { draft, companyId, companyName ->
            val address = draft.getJSONObject("address")
            val strings = { array: JSONArray? -> (0 until (array?.length() ?: 0)).map { array!!.getString(it) } }
            mapOf(
                "name" to draft.getString("name"),
                "address" to listOf("line1", "city", "state", "postalCode", "country").associateWith { address.optString(it) },
                "itemIds" to strings(draft.optJSONArray("itemIds")),
                "itemExpectations" to emptyList<Any>(),
                "rackIds" to strings(draft.optJSONArray("rackIds")),
                "coordinates" to draft.optJSONObject("coordinates")?.let {
                    mapOf("latitude" to it.optDouble("latitude"), "longitude" to it.optDouble("longitude"))
                },
                "notes" to draft.nullableString("notes"),
                "companyId" to companyId,
                "companyName" to companyName,
                "mapInfo" to draft.optJSONObject("mapInfo")?.let {
                    mapOf(
                        "name" to it.optString("name"),
                        "phoneNumber" to it.nullableString("phoneNumber"),
                        "url" to it.nullableString("url"),
                        "placemark" to it.optString("placemark"),
                    )
                },
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp(),
            )
        }
        return JSONObject().put("createdCount", created).put("skippedCount", skippedCount).put("skippedLocations", JSONArray(skipped))
    }

    private fun importItems(user: FirebaseUser, request: JSONObject): JSONObject {
        val (created, skippedCount, skipped) = importNew(user, request.getJSONArray("items"), "trackedItems") { draft, companyId, companyName ->
            mapOf(
                "name" to draft.getString("name"),
                "gtin" to draft.nullableString("gtin"),
                "upc" to draft.nullableString("upc"),
                "internal_code" to draft.nullableString("internalCode"),
                "count" to if (draft.isNull("count")) null else draft.getLong("count"),
                "notes" to draft.nullableString("notes"),
                "item_image_url" to draft.nullableString("itemImageUrl"),
                "companyId" to companyId,
                "companyName" to companyName,
                "created_at" to FieldValue.serverTimestamp(),
                "updated_at" to FieldValue.serverTimestamp(),
                "last_updated" to FieldValue.serverTimestamp(),
            )
        }
        return JSONObject().put("createdCount", created).put("skippedCount", skippedCount).put("skippedItems", JSONArray(skipped))
    }

    /** One item draft per barcode or QR code read in the photo. */
    private fun analyzeItemImage(user: FirebaseUser, request: JSONObject): JSONObject {
        val bytes = Base64.getDecoder().decode(request.getString("imageDataUrl").substringAfter("base64,"))
        val image = ImageIO.read(bytes.inputStream()) ?: throw Failure(400, "The photo could not be decoded as an image.")
        val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(bitmap, mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            emptyArray()
        }
        val items = companyDocuments("trackedItems", company(user).first)
        val drafts = results.distinctBy { it.text }.map { result ->
            val code = result.text
            val field = when {
                result.barcodeFormat == BarcodeFormat.QR_CODE || !code.all(Char::isDigit) -> null
                code.length == 12 -> "upc"
                code.length in listOf(8, 13, 14) -> "gtin"
                else -> null
            }
            if (field == null) {
                JSONObject().put("name", code)
            } else {
                val known = items.firstOrNull { it.get(field) == code }?.getString("name")
                JSONObject().put("name", known ?: code).put(field, code)
            }
        }
        val comments = if (drafts.isEmpty()) "No barcode or QR code was found in the photo." else "Read ${drafts.size} code(s) from the photo."
        return JSONObject()
            .put("items", JSONArray(drafts))
            .put("analysisDetails", JSONObject().put("imageProcessedDate", Instant.now().toString()).put("comments", comments))
    }

    /** Writes the invoice as a letter-size PDF and returns the address on this server that serves it. */
    private fun outputInvoice(exchange: HttpExchange, request: JSONObject): JSONObject {
        val text = mutableListOf(
            "Invoice ${request.getString("number")}",
            "Date: ${request.optString("createdAt")}",
            "Location: ${request.optString("locationName")}",
            "Kind: ${request.optString("kind")}",
            "",
        )
        val lines = request.optJSONArray("lines") ?: JSONArray()
        for (index in 0 until lines.length()) {
            val line = lines.getJSONObject(index)
            val units = line.optLong("units")
            val price = line.optDouble("price")
            val unit = line.optJSONObject("multiplier")?.optString("baseUnit").orEmpty()
            text.add("${line.optString("nameSnapshot")}: $units $unit x ${"%.2f".format(price)} = ${"%.2f".format(units * price)}")
        }
        text.addAll(listOf("", "Subtotal: ${"%.2f".format(request.optDouble("subtotal"))}"))
        val pdf = ByteArrayOutputStream()
        PDDocument().use { document ->
            val page = PDPage(PDRectangle.LETTER)
            document.addPage(page)
            PDPageContentStream(document, page).use { content ->
                content.beginText()
                content.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                content.setLeading(16f)
                content.newLineAtOffset(72f, PDRectangle.LETTER.height - 72f)
                text.forEach { content.showText(it); content.newLine() }
                content.endText()
            }
            document.save(pdf)
        }
        val id = UUID.randomUUID().toString()
        pdfs[id] = pdf.toByteArray()
        return JSONObject().put("pdfURL", "http://${exchange.requestHeaders.getFirst("Host")}$PDF_PATH$id.pdf")
    }

    /** The value with every string in it trimmed. */
    private fun trimmed(value: Any?): Any? = when (value) {
        is String -> value.trim()
        is JSONObject -> JSONObject().also { copy -> value.keys().forEach { copy.put(it, trimmed(value.get(it))) } }
        is JSONArray -> JSONArray().also { copy -> for (i in 0 until value.length()) copy.put(trimmed(value.get(i))) }
        else -> value
    }
}
